package com.ixvabex.app.feature.discovery

import androidx.compose.runtime.MutableState

// Helpers that read and write the filter dialog's state values.
private fun readMinAge(minAge: MutableState<String>): String = minAge.value
/**
 * Ages are stored as the text typed, with no parsing or range check, so an empty or non-numeric
 * string passes through unchanged and the minimum may exceed the maximum.
 */
private fun writeMinAge(minAge: MutableState<String>, value: String) { minAge.value = value }
private fun readMaxAge(maxAge: MutableState<String>): String = maxAge.value
private fun writeMaxAge(maxAge: MutableState<String>, value: String) { maxAge.value = value }
private fun readProvince(province: MutableState<String>): String = province.value
private fun writeProvince(province: MutableState<String>, value: String) { province.value = value }
/**
 * Distance is also kept as raw text, so any conversion to a number happens wherever the value is
 * used.
 */
private fun readMaxDistance(maxDistance: MutableState<String>): String = maxDistance.value
private fun writeMaxDistance(maxDistance: MutableState<String>, value: String) { maxDistance.value = value }
private fun readGender(gender: MutableState<String>): String = gender.value
private fun writeGender(gender: MutableState<String>, value: String) { gender.value = value }
private fun readIntent(intent: MutableState<String>): String = intent.value
private fun writeIntent(intent: MutableState<String>, value: String) { intent.value = value }
private fun readInterest(interest: MutableState<String>): String = interest.value
private fun writeInterest(interest: MutableState<String>, value: String) { interest.value = value }
private fun readVerifiedOnly(verifiedOnly: MutableState<Boolean>): Boolean = verifiedOnly.value
private fun writeVerifiedOnly(verifiedOnly: MutableState<Boolean>, value: Boolean) { verifiedOnly.value = value }
private fun readProvinceMenu(provinceMenu: MutableState<Boolean>): Boolean = provinceMenu.value
/**
 * Each write replaces the state value, and composables that read it recompose.
 */
private fun writeProvinceMenu(provinceMenu: MutableState<Boolean>, value: Boolean) { provinceMenu.value = value }
