/*
 * Builds and reads a device-configuration protobuf. Each chainable setter writes one numbered tag
 * of the shared mProto, and each getter reads it back, falling back to UNDEFINED, 0 or false when
 * the tag is unset. The four nested enums carry the id stored in the proto and convert both from
 * those ids and from Android Configuration constants, so a caller can fill the message straight
 * from a Configuration. Repeated string tags hold libraries, features, native platforms, locales
 * and GL extensions. Equality and hashing read the proto contents through the getters and repeated
 * tags.
 */
package com.market.market11.model;

import android.content.res.Configuration;
import android.text.TextUtils;

import com.google.common.io.protocol.ProtoBuf;

public class DeviceConfiguration {

    /**
     * The single message that every setter writes to and every getter reads from. It starts empty
     * with the device-configuration message type, so each tag reads as absent until set.
     */
    ProtoBuf mProto = new ProtoBuf(ApiDefsMessageTypes.DEVICE_CONFIGURATION_PROTO);

    /**
     * Returns the live message, not a copy, so changes made through it show up in every getter, in
     * equals and in hashCode.
     */
    public ProtoBuf getProtoBuf() {
        return mProto;
    }

    /**
     * Each constant's id is the integer written to tag 1. valueOf(int) decodes it, and
     * fromConfigurationValue reads Android's touchscreen constants.
     */
    public static enum TouchScreen {
        UNDEFINED(0),
        NOTOUCH(1),
        STYLUS(2),
        FINGER(3);

        private int mId;

        private TouchScreen(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Overloads the built-in valueOf(String) to decode a stored id. 0 and any id outside 1 to
         * 3 give UNDEFINED, so reading never fails on an unknown value.
         */
        public static TouchScreen valueOf(int value) {
            TouchScreen screen;
            switch (value) {
                case 1:
                    screen = NOTOUCH;
                    break;
                case 2:
                    screen = STYLUS;
                    break;
                case 3:
                    screen = FINGER;
                    break;
                default:
                    screen = UNDEFINED;
                    break;
            }
            return screen;
        }

        /**
         * Matches by Configuration constant names rather than by number, so it does not rely on
         * those constants equalling this enum's ids. Undefined or unknown values give UNDEFINED.
         */
        public static TouchScreen fromConfigurationValue(int value) {
            TouchScreen screen;
            switch (value) {
                case Configuration.TOUCHSCREEN_NOTOUCH:
                    screen = NOTOUCH;
                    break;
                case Configuration.TOUCHSCREEN_STYLUS:
                    screen = STYLUS;
                    break;
                case Configuration.TOUCHSCREEN_FINGER:
                    screen = FINGER;
                    break;
                default:
                    screen = UNDEFINED;
                    break;
            }
            return screen;
        }
    }

    public static enum Keyboard {
        UNDEFINED(0),
        NOKEYS(1),
        QWERTY(2),
        TWELVE_KEY(3);

        private int mId;

        private Keyboard(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Decodes the same way as the touchscreen enum, with 0 listed explicitly; anything outside
         * 0 to 3 also gives UNDEFINED.
         */
        public static Keyboard valueOf(int value) {
            Keyboard keyboard;
            switch (value) {
                case 0:
                    keyboard = UNDEFINED;
                    break;
                case 1:
                    keyboard = NOKEYS;
                    break;
                case 2:
                    keyboard = QWERTY;
                    break;
                case 3:
                    keyboard = TWELVE_KEY;
                    break;
                default:
                    keyboard = UNDEFINED;
                    break;
            }
            return keyboard;
        }

        /**
         * Converts Android's keyboard constants; for example, KEYBOARD_12KEY becomes TWELVE_KEY,
         * which is stored as id 3.
         */
        public static Keyboard fromConfigurationValue(int value) {
            Keyboard keyboard;
            switch (value) {
                case Configuration.KEYBOARD_UNDEFINED:
                    keyboard = UNDEFINED;
                    break;
                case Configuration.KEYBOARD_NOKEYS:
                    keyboard = NOKEYS;
                    break;
                case Configuration.KEYBOARD_QWERTY:
                    keyboard = QWERTY;
                    break;
                case Configuration.KEYBOARD_12KEY:
                    keyboard = TWELVE_KEY;
                    break;
                default:
                    keyboard = UNDEFINED;
                    break;
            }
            return keyboard;
        }
    }


    public static enum Navigation {
        UNDEFINED(0),
        NONAV(1),
        DPAD(2),
        TRACKBALL(3),
        WHEEL(4);

        private int mId;

        private Navigation(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Decodes a stored id from 1 to 4; anything else, including 0, gives UNDEFINED.
         */
        public static Navigation valueOf(int value) {
            Navigation navigation;
            switch (value) {
                case 1:
                    navigation = NONAV;
                    break;
                case 2:
                    navigation = DPAD;
                    break;
                case 3:
                    navigation = TRACKBALL;
                    break;
                case 4:
                    navigation = WHEEL;
                    break;
                default:
                    navigation = UNDEFINED;
                    break;
            }
            return navigation;
        }

        /**
         * NAVIGATION_UNDEFINED and unknown values both land in the default branch as UNDEFINED.
         */
        public static Navigation fromConfigurationValue(int value) {
            Navigation navigation;
            switch (value) {
                case Configuration.NAVIGATION_NONAV:
                    navigation = NONAV;
                    break;
                case Configuration.NAVIGATION_DPAD:
                    navigation = DPAD;
                    break;
                case Configuration.NAVIGATION_TRACKBALL:
                    navigation = TRACKBALL;
                    break;
                case Configuration.NAVIGATION_WHEEL:
                    navigation = WHEEL;
                    break;
                default:
                    navigation = UNDEFINED;
                    break;
            }
            return navigation;
        }
    }

    public static enum ScreenLayoutSize {
        UNDEFINED(0),
        SMALL(1),
        NORMAL(2),
        LARGE(3),
        EXTRA_LARGE(4);

        private int mId;

        private ScreenLayoutSize(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        public static ScreenLayoutSize valueOf(int value) {
            ScreenLayoutSize size;
            switch (value) {
                case 1:
                    size = SMALL;
                    break;
                case 2:
                    size = NORMAL;
                    break;
                case 3:
                    size = LARGE;
                    break;
                case 4:
                    size = EXTRA_LARGE;
                    break;
                default:
                    size = UNDEFINED;
                    break;
            }
            return size;
        }

        /**
         * Android packs several fields into the screenLayout bits, so only the size bits are kept
         * before matching. For example, a large screen also flagged as long masks down to
         * SCREENLAYOUT_SIZE_LARGE and gives LARGE.
         */
        public static ScreenLayoutSize fromConfigurationValue(int value) {
            int sizeBits = value & Configuration.SCREENLAYOUT_SIZE_MASK;
            ScreenLayoutSize size;
            switch (sizeBits) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    size = SMALL;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    size = NORMAL;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    size = LARGE;
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    size = EXTRA_LARGE;
                    break;
                default:
                    size = UNDEFINED;
                    break;
            }
            return size;
        }
    }

    /**
     * Every setter stores an enum id or raw value under its own tag and returns this, so calls
     * chain, as in setTouchScreen(t).setKeyboard(k).
     */
    public DeviceConfiguration setTouchScreen(TouchScreen touchScreen) {
        mProto.setInt(1, touchScreen.getId());
        return this;
    }

    /**
     * has() is checked first so an unset tag reads as UNDEFINED. A stored id that matches no
     * constant also comes back as UNDEFINED through valueOf.
     */
    public TouchScreen getTouchScreen() {
        return mProto.has(1)
                ? TouchScreen.valueOf(mProto.getInt(1))
                : TouchScreen.UNDEFINED;
    }

    public DeviceConfiguration setKeyboard(Keyboard keyboard) {
        mProto.setInt(2, keyboard.getId());
        return this;
    }

    public Keyboard getKeyboard() {
        return mProto.has(2)
                ? Keyboard.valueOf(mProto.getInt(2))
                : Keyboard.UNDEFINED;
    }

    public DeviceConfiguration setNavigation(Navigation navigation) {
        mProto.setInt(3, navigation.getId());
        return this;
    }

    public Navigation getNavigation() {
        return mProto.has(3)
                ? Navigation.valueOf(mProto.getInt(3))
                : Navigation.UNDEFINED;
    }

    public DeviceConfiguration setScreenLayoutSize(
            ScreenLayoutSize screenLayout) {
        mProto.setInt(4, screenLayout.getId());
        return this;
    }

    public ScreenLayoutSize getScreenLayoutSize() {
        return mProto.has(4)
                ? ScreenLayoutSize.valueOf(mProto.getInt(4))
                : ScreenLayoutSize.UNDEFINED;
    }

    public DeviceConfiguration setHasHardKeyboard(boolean hasHardKeyboard) {
        mProto.setBool(5, hasHardKeyboard);
        return this;
    }

    /**
     * Returns false both when the flag was set to false and when it was never set.
     */
    public boolean isHasHardKeyboard() {
        return mProto.has(5)
                && mProto.getBool(5);
    }

    public DeviceConfiguration setHasFiveWayNavigation(boolean hasFiveWayNavigation) {
        mProto.setBool(6, hasFiveWayNavigation);
        return this;
    }

    public boolean isHasFiveWayNavigation() {
        return mProto.has(6)
                && mProto.getBool(6);
    }

    public DeviceConfiguration setScreenDensity(int dpi) {
        mProto.setInt(7, dpi);
        return this;
    }

    /**
     * Returns 0 when no density was set, so a stored 0 cannot be told apart from unset. Width,
     * height and GL ES version below follow the same rule.
     */
    public int getScreenDensity() {
        return mProto.has(7) ?
                mProto.getInt(7) : 0;
    }

    public DeviceConfiguration setScreenWidth(int screenWidth) {
        mProto.setInt(12, screenWidth);
        return this;
    }

    public int getScreenWidth() {
        return mProto.has(12) ?
                mProto.getInt(12) : 0;
    }

    public DeviceConfiguration setScreenHeight(int screenHeight) {
        mProto.setInt(13, screenHeight);
        return this;
    }

    public int getScreenHeight() {
        return mProto.has(13) ?
                mProto.getInt(13) : 0;
    }

    public DeviceConfiguration setGlEsVersion(int glEsVersion) {
        mProto.setInt(8, glEsVersion);
        return this;
    }

    public int getGlEsVersion() {
        return mProto.has(8) ?
                mProto.getInt(8) : 0;
    }

    /**
     * Repeated tag: each call appends one more entry in call order, and duplicates are kept.
     */
    public DeviceConfiguration addSystemSharedLibrary(String library) {
        mProto.addString(9, library);
        return this;
    }

    /**
     * Builds a new array on each call, which is empty when nothing was added.
     */
    public String[] getSystemSharedLibraries() {
        return getStringArray(9);
    }

    public DeviceConfiguration addSystemAvailableFeature(String feature) {
        mProto.addString(10, feature);
        return this;
    }

    public String[] getSystemAvailableFeatures() {
        return getStringArray(10);
    }

    public DeviceConfiguration addNativePlatform(String platform) {
        mProto.addString(11, platform);
        return this;
    }

    public String[] getNativePlatforms() {
        return getStringArray(11);
    }

    /**
     * Null and empty locales are skipped, so tag 14 only gets non-empty strings. Locales have no
     * getter here but still take part in equals and hashCode.
     */
    public DeviceConfiguration addSystemLocale(String locale) {
        if (!TextUtils.isEmpty(locale)) {
            mProto.addString(14, locale);
        }
        return this;
    }

    public DeviceConfiguration addGlExtension(String glExtension) {
        mProto.addString(15, glExtension);
        return this;
    }

    public String[] getGlExtensions() {
        return getStringArray(15);
    }

    /**
     * Prints every scalar field through its getter, so unset fields show as UNDEFINED, 0 or false.
     * The repeated tags follow, joined with commas; locales are not printed.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(").append("TouchScreen=").append(getTouchScreen());
        sb.append(", ").append("Keyboard=").append(getKeyboard());
        sb.append(", ").append("Navigation=").append(getNavigation());
        sb.append(", ").append("HasFiveWayNav=").append(isHasFiveWayNavigation());
        sb.append(", ").append("HasHardKeyboard=").append(isHasHardKeyboard());
        sb.append(", ").append("ScreenLayoutSize=").append(getScreenLayoutSize());
        sb.append(", ").append("ScreenDensity=").append(getScreenDensity());
        sb.append(", ").append("ScreenWidth=").append(getScreenWidth());
        sb.append(", ").append("ScreenHeight=").append(getScreenHeight());
        sb.append(", ").append("GlEsVersion=").append(getGlEsVersion());
        sb.append("]");
        sb.append(", ").append("SystemSharedLibraries=[");
        sb.append(TextUtils.join(", ", getSystemSharedLibraries())).append("]");
        sb.append(", ").append("SystemAvailableFeatures=[");
        sb.append(TextUtils.join(", ", getSystemAvailableFeatures())).append("]");
        sb.append(", ").append("NativePlatforms=[");
        sb.append(TextUtils.join(", ", getNativePlatforms())).append("]");
        sb.append(", ").append("GlExtensions=[");
        sb.append(TextUtils.join(", ", getGlExtensions())).append("]");
        sb.append(")");
        return sb.toString();
    }

    /**
     * Copies every entry of a repeated string tag, in stored order, into an array sized by
     * getCount.
     */
    private String[] getStringArray(int tag) {
        String[] strings = new String[mProto.getCount(tag)];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = mProto.getString(tag, i);
        }
        return strings;
    }

    /**
     * Two repeated tags match only with the same count and the same string at each position, so
     * the same strings in a different order are not equal. TextUtils.equals treats two nulls as
     * equal.
     */
    private boolean repeatedStringEquals(int tag, DeviceConfiguration other) {
        ProtoBuf otherProto = other.getProtoBuf();
        int count = mProto.getCount(tag);
        if (count != otherProto.getCount(tag)) return false;

        for (int i = 0; i < count; i++) {
            String thisString = mProto.getString(tag, i);
            String otherString = otherProto.getString(tag, i);
            if (!TextUtils.equals(thisString, otherString)) return false;
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceConfiguration)) return false;

        DeviceConfiguration other = (DeviceConfiguration )o;

        // Compares through the getters, so a field left unset equals one set to UNDEFINED, 0 or
        // false. The five repeated tags, including locales, are compared last.
        return getTouchScreen() == other.getTouchScreen() &&
                getKeyboard() == other.getKeyboard() &&
                getNavigation() == other.getNavigation() &&
                getScreenLayoutSize() == other.getScreenLayoutSize() &&
                getScreenDensity() == other.getScreenDensity() &&
                getScreenWidth() == other.getScreenWidth() &&
                getScreenHeight() == other.getScreenHeight() &&
                isHasFiveWayNavigation() == other.isHasFiveWayNavigation() &&
                isHasHardKeyboard() == other.isHasHardKeyboard() &&
                getGlEsVersion() == other.getGlEsVersion() &&

                repeatedStringEquals(9, other) &&
                repeatedStringEquals(10, other) &&
                repeatedStringEquals(11, other) &&
                repeatedStringEquals(14, other) &&
                repeatedStringEquals(15, other);
    }

    /**
     * Feeds the strings of one repeated tag into the running hash, counting a null entry as 7.
     * With no entries, the incoming hash is returned unchanged.
     */
    private int hashRepeatedString(int hash, int tag) {
        int count = mProto.getCount(tag);
        for (int i = 0; i < count; i++) {
            String str = mProto.getString(tag, i);
            hash = ((str == null) ? 7 : str.hashCode()) * 31;
        }
        return hash;
    }

    /**
     * Enum hashCode is identity-based, so this value can differ between processes and should not
     * be stored. The two boolean flags are left out, which still lets equal objects hash equally,
     * because equals checks every field used here.
     */
    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field. For example, from h, a density of
        // 320 gives h*31 + 320, and int overflow simply wraps.
        int result = getHashCode(getTouchScreen());
        result = result * 31 + getKeyboard().hashCode();
        result = result * 31 + getNavigation().hashCode();
        result = result * 31 + getScreenLayoutSize().hashCode();
        result = result * 31 + getScreenDensity();
        result = result * 31 + getScreenWidth();
        result = result * 31 + getScreenHeight();
        result = result * 31 + getGlEsVersion();

        result = hashRepeatedString(result, 9);
        result = hashRepeatedString(result, 10);
        result = hashRepeatedString(result, 11);
        result = hashRepeatedString(result, 14);
        result = hashRepeatedString(result, 15);

        return result;
    }

    /**
     * Hash helper that returns 7 for null.
     */
    private int getHashCode(Object obj) {
        return obj == null ? 7 : obj.hashCode();
    }
}
