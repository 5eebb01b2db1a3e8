/*
 * Holds a user's profile and login session, mapped by Morphia and passed between Android
 * components as a Parcelable. token and isSection are transient to Morphia. The parcel carries
 * token but not isSection, so isSection is false after a round trip. The parcel constructor and
 * writeToParcel must list the fields in the same order, with masterPhotoCount last, and type
 * travels as its LoginType ordinal, or -1 for none.
 */
package com.lannedor.vktattoo.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Transient;

@Entity(value = "User")
public class User implements Parcelable {
    @Id
    ObjectId id;
    String userId;
    LoginType type;
    String name;
    String email;
    String state;
    String country;
    long countryId;
    Location location;
    String city;
    long cityId;
    String details;
    boolean isMaster;
    String photo;
    String photoCover;
    int masterPhotoCount;
    /**
     * Not stored by Morphia, not parceled and not shown in toString.
     */
    @Transient
    private boolean isSection;

    /**
     * Morphia does not store it, but it is parceled and printed by toString.
     */
    @Transient
    String token;

    public User() {
    }

    public int getMasterPhotoCount() {
        return masterPhotoCount;
    }

    public void setMasterPhotoCount(int masterPhotoCount) {
        this.masterPhotoCount = masterPhotoCount;
    }

    public void setCountryId(long countryId) {
        this.countryId = countryId;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setType(LoginType type) {
        this.type = type;
    }

    public void setPhotoCover(String photoCover) {
        this.photoCover = photoCover;
    }

    public void setMaster(boolean master) {
        isMaster = master;
    }

    public Location getLocation() {
        return location;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setSection(boolean section) {
        isSection = section;
    }

    public long getCountryId() {
        return countryId;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getCityId() {
        return cityId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Sets only these five fields; every other field keeps its default of null, 0 or false until a
     * setter changes it.
     */
    public User(String userId, String name, String token, LoginType type, String photo) {
        this.token = token;
        this.type = type;
        this.userId = userId;
        this.name = name;
        this.photo = photo;
    }

    public String getPhotoCover() {
        return photoCover;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getEmail() {
        return email;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getState() {
        return state;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getCountry() {
        return country;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


    public String getCity() {
        return city;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetails() {
        return details;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public String getPhoto() {
        return photo;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public LoginType getType() {
        return type;
    }

    public boolean isSection() {
        return isSection;
    }

    /**
     * Lists every field except isSection; masterPhotoCount is quoted like the text fields even
     * though it is an int.
     */
    @Override
    public String toString() {
        return "User{" +
                "id=" + id +
                ", userId='" + userId + '\'' +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", state='" + state + '\'' +
                ", country='" + country + '\'' +
                ", countryId=" + countryId +
                ", location=" + location +
                ", city='" + city + '\'' +
                ", cityId=" + cityId +
                ", details='" + details + '\'' +
                ", isMaster=" + isMaster +
                ", photo='" + photo + '\'' +
                ", photoCover='" + photoCover + '\'' +
                ", masterPhotoCount='" + masterPhotoCount + '\'' +
                ", token='" + token + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Mirrors writeToParcel field by field. A type index of -1 means null, and any other value
     * indexes LoginType.values(), so 2 gives VK; the constant order must therefore be the same for
     * writer and reader.
     */
    User(Parcel parcel) {
        this.id = (ObjectId) parcel.readSerializable();
        this.userId = parcel.readString();
        int typeIdx = parcel.readInt();
        this.type = typeIdx == -1 ? null : LoginType.values()[typeIdx];
        this.name = parcel.readString();
        this.email = parcel.readString();
        this.state = parcel.readString();
        this.country = parcel.readString();
        this.countryId = parcel.readLong();
        // Location is read as a Parcelable, using its own class loader to resolve the class.
        this.location = parcel.readParcelable(Location.class.getClassLoader());
        this.city = parcel.readString();
        this.cityId = parcel.readLong();
        this.details = parcel.readString();
        this.isMaster = parcel.readByte() != 0;
        this.photo = parcel.readString();
        this.photoCover = parcel.readString();
        this.token = parcel.readString();
        this.masterPhotoCount = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ObjectId travels as a Java-serialized object and is read back with a cast in the
        // parcel constructor.
        dest.writeSerializable(this.id);
        dest.writeString(this.userId);
        // An ordinal keeps the type to one int, with -1 for a missing type; Instagram, for
        // example, writes 3.
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeString(this.name);
        dest.writeString(this.email);
        dest.writeString(this.state);
        dest.writeString(this.country);
        dest.writeLong(this.countryId);
        dest.writeParcelable(this.location, flags);
        dest.writeString(this.city);
        dest.writeLong(this.cityId);
        dest.writeString(this.details);
        // isMaster goes as one byte, 1 or 0, and is read back as true for any nonzero byte.
        dest.writeByte((byte) (this.isMaster ? 1 : 0));
        dest.writeString(this.photo);
        dest.writeString(this.photoCover);
        dest.writeString(this.token);
        dest.writeInt(this.masterPhotoCount);
    }
}
