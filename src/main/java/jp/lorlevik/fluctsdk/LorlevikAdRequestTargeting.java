/*
 * Holds optional facts about the user that the app sets before a request: every field starts null
 * and stays null until its setter is called. No getter returns the raw user id; callers get only
 * its SHA-256 hex. The child flags are read through the optional ChildDirectedConfigs and are
 * false when none is set.
 */
package jp.lorlevik.fluctsdk;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * What the app tells about its user for an ad request.
 */
public class LorlevikAdRequestTargeting {

    public enum LorlevikGender {
        MALE,
        FEMALE,
        OTHER
    }

    @Nullable
    private String userId;
    @Nullable
    private LorlevikGender gender;
    @Nullable
    private Integer age;
    @Nullable
    private Date birthday;
    @Nullable
    private ChildDirectedConfigs childDirectedConfigs;

    public void setUserId(@Nullable String userId) {
        this.userId = userId;
    }

    /**
     * The SHA-256 of the user id in lower-case hex, or null when no user id is set.
     */
    @Nullable
    public String getHashedUserId() {
        // No user id means no hash at all, rather than the hash of an empty input.
        if (userId == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            // The id is encoded as UTF-8 before hashing, so the same id gives the same hash
            // whatever the device's default charset.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(userId.getBytes(StandardCharsets.UTF_8))) {
                // %02x prints a negative byte as its unsigned value (-1 as ff), so each of the 32
                // digest bytes becomes exactly two lower-case hex digits, giving a 64-character
                // string.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform requires SHA-256 to be available, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    public LorlevikGender getGender() {
        return gender;
    }

    public void setGender(@Nullable LorlevikGender gender) {
        this.gender = gender;
    }

    @Nullable
    public Integer getAge() {
        return age;
    }

    public void setAge(@Nullable Integer age) {
        this.age = age;
    }

    @Nullable
    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(@Nullable Date birthday) {
        this.birthday = birthday;
    }

    @Nullable
    public ChildDirectedConfigs getChildDirectedConfigs() {
        return childDirectedConfigs;
    }

    public void setChildDirectedConfigs(@Nullable ChildDirectedConfigs childDirectedConfigs) {
        this.childDirectedConfigs = childDirectedConfigs;
    }

    public boolean isChildDirectedTreatmentRequired() {
        // False when no configs are set, so callers need no null check.
        return childDirectedConfigs != null && childDirectedConfigs.isChildDirectedTreatmentRequired();
    }

    public boolean isUnderAgeOfConsent() {
        return childDirectedConfigs != null && childDirectedConfigs.isUnderAgeOfConsent();
    }
}
