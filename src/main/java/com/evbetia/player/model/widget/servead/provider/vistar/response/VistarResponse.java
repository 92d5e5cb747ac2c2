/*
 * Holds the root of a Vistar ad response as read by Gson: one exposed list of advertisements.
 * Equality, hashing and the string form all depend on that list alone.
 */
package com.evbetia.player.model.widget.servead.provider.vistar.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.util.Objects;

import java.util.List;

/**
 * Root node
 */
public class VistarResponse {
    @SerializedName("advertisement")
    @Expose
    public List<VistarAdvertisement> advertisement = null;

    public List<VistarAdvertisement> getAdvertisement() {
        return advertisement;
    }

    public void setAdvertisement(List<VistarAdvertisement> advertisement) {
        this.advertisement = advertisement;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // The class must match exactly, so an instance of a subclass never equals a
        // VistarResponse, even when both hold the same list.
        if (obj == null || VistarResponse.class != obj.getClass()) {
            return false;
        }
        final VistarResponse other = (VistarResponse) obj;
        return Objects.equal(this.advertisement, other.advertisement);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.advertisement);
    }

    @Override
    public String toString() {
        Objects.ToStringHelperWrapper helper = Objects.toStringHelper(this);
        helper.add("advertisement", advertisement);
        return helper.toString();
    }
}
