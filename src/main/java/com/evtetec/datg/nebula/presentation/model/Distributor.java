/*
 * Models a distributor record that is built either from a JSON object or from a Parcel, and can
 * write itself back to a Parcel. The JSON constructor reads the string fields and the preferred
 * flag first. It then reads an optional link, thumbnail images, and the list under the
 * availabilities object. Any parsing or reflection exception is caught and logged, so the instance
 * keeps whatever was set before the failure. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them, and equals and hashCode both cover all nine fields.
 */
package com.evtetec.datg.nebula.presentation.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtetec.datg.drax.JsonUtils;
import com.evtetec.datg.drax.ParcelUtils;
import com.evtetec.datg.groot.Groot;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Distributor implements Parcelable {

    /**
     * Keys for the distributor JSON; KEY_THUMBNAIL is looked up inside the thumbnails object and
     * KEY_AVAILABLE inside the availabilities object, not at the top level.
     */
    private static final String KEY_AVAILABILITIES = "availabilities";
    private static final String KEY_AVAILABLE = "available";
    private static final String KEY_FW_ID = "fwid";
    private static final String KEY_ID = "id";
    private static final String KEY_LINK = "link";
    private static final String KEY_MVPD_ID = "mvpdid";
    private static final String KEY_NAME = "name";
    private static final String KEY_PREFERRED = "preferred";
    private static final String KEY_THUMBNAIL = "thumbnail";
    private static final String KEY_THUMBNAILS = "thumbnails";
    private static final String KEY_TIER = "tier";
    private static final String KEY_VALUE = "value";

    /**
     * Android uses this to rebuild a Distributor through the private Parcel constructor.
     */
    public static final Creator<Distributor> CREATOR = new Creator<Distributor>() {
        @Override
        public Distributor createFromParcel(Parcel in) {
            return new Distributor(in);
        }

        @Override
        public Distributor[] newArray(int size) {
            return new Distributor[size];
        }
    };

    private String fwId;
    private String id;
    private String mvpdId;
    private String name;
    private String tier;
    private Link link;
    private ImageBundle images;
    private List<Available> availabilities;
    /**
     * Stays false if parsing stops before the preferred key is read.
     */
    private boolean preferred;


    /**
     * jsonObject must not be null: the has call below dereferences it directly, and a
     * NullPointerException is not among the caught exceptions.
     */
    public Distributor(JSONObject jsonObject) {
        try {
            fwId = JsonUtils.jsonString(jsonObject, KEY_FW_ID);
            id = JsonUtils.jsonString(jsonObject, KEY_ID);
            mvpdId = JsonUtils.jsonString(jsonObject, KEY_MVPD_ID);
            name = JsonUtils.jsonString(jsonObject, KEY_NAME);
            tier = JsonUtils.jsonString(jsonObject, KEY_TIER);
            preferred = JsonUtils.jsonBoolean(jsonObject, KEY_PREFERRED);

            // link stays null when the JSON has no link object.
            JSONObject linkObject = JsonUtils.jsonObject(jsonObject, KEY_LINK);
            if (linkObject != null) {
                link = new Link(linkObject);
            }

            // images is set only when the thumbnails object exists and itself contains a thumbnail
            // key; in every other case it stays null.
            if (jsonObject.has(KEY_THUMBNAILS)) {
                JSONObject thumbnailsObject = JsonUtils.jsonObject(jsonObject, KEY_THUMBNAILS);
                if (thumbnailsObject != null && thumbnailsObject.has(KEY_THUMBNAIL)) {
                    images = new ImageBundle(thumbnailsObject, KEY_THUMBNAIL);
                }
            }

            // The list comes from the available key of the nested availabilities object, with each
            // entry built as an Available from its class.
            JSONObject availabilitesJSONObject = JsonUtils.jsonObject(jsonObject, KEY_AVAILABILITIES);
            availabilities = JsonUtils.getTypedListFromJsonObject(availabilitesJSONObject,
                    KEY_AVAILABLE, Available.class);

        } catch (JSONException | InvocationTargetException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
            // The error is only logged, and the object is kept. Fields assigned after the failing
            // step keep their defaults, null or false; for example, an error while building the
            // link leaves images and availabilities null.
            Groot.error("Error on parsing Distributor: " + e.getMessage());
        }
    }

    /**
     * The read order must match writeToParcel field for field, with the strings first, then link,
     * images, the list and the flag; reordering one side without the other shifts every later
     * value.
     */
    private Distributor(Parcel in) {
        fwId = in.readString();
        id = in.readString();
        mvpdId = in.readString();
        name = in.readString();
        tier = in.readString();
        link = ParcelUtils.readParcelParcelable(in, Link.class);
        images = ParcelUtils.readParcelParcelable(in, ImageBundle.class);
        availabilities = ParcelUtils.readParcelTypedList(in, Available.CREATOR);
        // The flag travels as one byte, so any non-zero value reads as true.
        preferred = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fwId);
        dest.writeString(id);
        dest.writeString(mvpdId);
        dest.writeString(name);
        dest.writeString(tier);
        ParcelUtils.writeParcelParcelable(dest, link, flags);
        ParcelUtils.writeParcelParcelable(dest, images, flags);
        ParcelUtils.writeParcelTypedList(dest, availabilities);
        dest.writeByte((byte) (preferred ? 1 : 0));
    }

    @Override
    public boolean equals(Object o) {
        // Each reference field is compared null-aware, so two partly parsed instances whose
        // failing fields are all null can still be equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Distributor that = (Distributor) o;

        if (fwId != null ? !fwId.equals(that.fwId) : that.fwId != null) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (mvpdId != null ? !mvpdId.equals(that.mvpdId) : that.mvpdId != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (tier != null ? !tier.equals(that.tier) : that.tier != null) return false;
        if (link != null ? !link.equals(that.link) : that.link != null) return false;
        if (images != null ? !images.equals(that.images) : that.images != null) return false;
        if (preferred != that.preferred) return false;
        return availabilities != null ? availabilities.equals(that.availabilities) : that.availabilities == null;
    }

    @Override
    public int hashCode() {
        // Combines the same nine fields as equals with a multiplier of 31, with a null field
        // contributing 0, so equal objects get equal hashes.
        int result = fwId != null ? fwId.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (mvpdId != null ? mvpdId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (tier != null ? tier.hashCode() : 0);
        result = 31 * result + (link != null ? link.hashCode() : 0);
        result = 31 * result + (images != null ? images.hashCode() : 0);
        result = 31 * result + (availabilities != null ? availabilities.hashCode() : 0);
        result = 31 * result + (preferred ? 1 : 0);
        return result;
    }

    /**
     * The stored list itself is returned, so a caller's changes to it show up in this object.
     */
    public List<Available> getAvailabilities() {
        return availabilities;
    }

    public String getFwId() {
        return fwId;
    }

    public String getId() {
        return id;
    }

    public ImageBundle getImages() {
        return images;
    }

    public Link getLink() {
        return link;
    }

    public String getMvpdId() {
        return mvpdId;
    }

    public String getName() {
        return name;
    }

    public boolean getPreferred() {
        return preferred;
    }

    public String getTier() {
        return tier;
    }

    @Override
    public String toString() {
        return "Distributor{" +
                "fwId='" + fwId + '\'' +
                ", id='" + id + '\'' +
                ", mvpdId='" + mvpdId + '\'' +
                ", name='" + name + '\'' +
                ", tier='" + tier + '\'' +
                ", link=" + link +
                ", images=" + images +
                ", availabilities=" + availabilities +
                ", preferred=" + preferred +
                '}';
    }
}
