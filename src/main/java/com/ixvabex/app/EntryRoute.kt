/*
 * Enumerates four entry routes, Splash, Auth, Onboarding and App, with no behavior attached.
 */
package com.ixvabex.app

enum class EntryRoute {
    Splash,
    Auth,
    Onboarding,
    App,
}
