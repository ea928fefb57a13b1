/* Stand-in for the nend SDK (not the real SDK): only the members that the adapter calls. */
package net.nend.android;

/** The user's attributes sent with an ad request; the birthday's month runs from 1 to 12. */
public class NendAdUserFeature {
    public enum Gender {
        MALE,
        FEMALE
    }

    public final Integer age;
    public final Gender gender;
    public final int[] birthday;

    private NendAdUserFeature(Builder builder) {
        age = builder.age;
        gender = builder.gender;
        birthday = builder.birthday;
    }

    public static class Builder {
        private Integer age;
        private Gender gender;
        private int[] birthday;

        public Builder setAge(int age) {
            this.age = age;
            return this;
        }

        public Builder setGender(Gender gender) {
            this.gender = gender;
            return this;
        }

        public Builder setBirthday(int year, int month, int day) {
            this.birthday = new int[]{year, month, day};
            return this;
        }

        public NendAdUserFeature build() {
            return new NendAdUserFeature(this);
        }
    }
}
