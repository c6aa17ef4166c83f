/*
 * Holds a country's display name and short code as read from the countries CSV. Both fields are
 * fixed at construction, and equals and hashCode compare both of them.
 */
package com.vellanex.drivingrange.client.card;

import java.util.Objects;

class Country {
    private final String fullName;
    private final String shortName;

    Country(String full, String shortName) {
        this.fullName = full;
        this.shortName = shortName;
    }

    String getFullName() {
        return fullName;
    }

    String getShortName() {
        return shortName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Country country = (Country) o;
        return fullName.equals(country.fullName) && shortName.equals(country.shortName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fullName, shortName);
    }
}
