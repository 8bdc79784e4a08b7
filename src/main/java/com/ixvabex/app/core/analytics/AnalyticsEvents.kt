/*
 * Keeps the event-name strings in one place; as const val they are compile-time constants, so
 * every use is inlined as a literal string.
 */
package com.ixvabex.app.core.analytics

object AnalyticsEvents {
    const val SIGNUP_STARTED = "signup_started"
    const val SIGNUP_COMPLETED = "signup_completed"
    const val PROFILE_COMPLETED = "profile_completed"
    const val PROFILE_VIEWED = "profile_viewed"
    const val LIKE_SENT = "like_sent"
    const val MATCH_CREATED = "match_created"
    const val MESSAGE_SENT = "message_sent"
    const val BOOST_STARTED = "boost_started"
    const val SUBSCRIPTION_STARTED = "subscription_started"
}
