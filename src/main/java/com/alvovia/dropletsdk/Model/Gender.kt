/*
 * Genders are bit flags, with male as 1, female as 2 and maleAndFemale as 3, their union. contains
 * checks for a shared bit, so male in maleAndFemale is true. from returns null for a null or
 * unknown number.
 */
package com.alvovia.dropletsdk.Model

enum class Gender(val rawValue: Long) {
    male(1), female(2), maleAndFemale(male.rawValue or female.rawValue);

    operator fun contains(gender: Gender): Boolean {
        return gender.rawValue and this.rawValue != 0L
    }

    companion object {
        fun from(rawValue: Long?): Gender? {
            for (gender in Gender.values()) {
                if (rawValue == gender.rawValue)
                    return gender
            }
            return null
        }
    }
}
