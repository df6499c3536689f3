package cz.solretro.revision.revisoftdb;

import java.util.ArrayList;
import java.util.List;

/**
 * Measurement limits kept in Settings. Each limit has one value per appliance type.
 */
public class SettingsLimit {

    /**
     * Limit value for one appliance type. An UNKNOWN group, class or subtype matches every
     * appliance, and the no-argument ApplianceType() stands for every appliance type.
     */
    public static class LimitItem {

        private ApplianceType type;
        private float value;

        public LimitItem(ApplianceType type, float value) {
            this.type = type;
            this.value = value;
        }

        public ApplianceType getType() {
            return type;
        }

        public float getValue() {
            return value;
        }

        /**
         * Returns -1 if the item is not valid for the appliance type t, else the number of fields
         * that are given and equal, so the more specific item has the higher number.
         */
        int match(ApplianceType t) {
            // The catch-all type scores 0, below any item that names a group, class or subtype, so
            // it wins only when no more specific item matches.
            if (type.equals(new ApplianceType())) {
                return 0;
            }
            // Each field that is given must equal the appliance's; an UNKNOWN field neither
            // rejects nor adds to the score.
            int cnt = 0;
            if (type.getApplianceGroup() != ApplianceType.ApplianceGroup.UNKNOWN) {
                if (type.getApplianceGroup() != t.getApplianceGroup()) {
                    return -1;
                }
                cnt++;
            }
            if (type.getApplianceClass() != ApplianceType.ApplianceClass.UNKNOWN) {
                if (type.getApplianceClass() != t.getApplianceClass()) {
                    return -1;
                }
                cnt++;
            }
            if (type.getApplianceSubType() != ApplianceType.ApplianceSubType.UNKNOWN) {
                if (type.getApplianceSubType() != t.getApplianceSubType()) {
                    return -1;
                }
                cnt++;
            }
            return cnt;
        }
    }

    /**
     * Limit of one measurement, identified as the instrument names it (e.g. "RPE").
     */
    public static abstract class Limit {

        private String identifier;
        private List<LimitItem> limits = new ArrayList<LimitItem>();

        public Limit(String identifier) {
            this.identifier = identifier;
        }

        public String getIdentifier() {
            return identifier;
        }

        /**
         * Sets the item; an item of the same appliance type is replaced.
         */
        public void setLimit(LimitItem item) {
            // Items are keyed by ApplianceType.equals, so the list never holds two items of the
            // same type.
            for (int i = 0; i < limits.size(); i++) {
                if (limits.get(i).getType().equals(item.getType())) {
                    limits.set(i, item);
                    return;
                }
            }
            limits.add(item);
        }

        /**
         * This is the list itself, so items added to it skip the same-type replacement in
         * setLimit.
         */
        public List<LimitItem> getLimits() {
            return limits;
        }

        /**
         * Returns the most specific item valid for the appliance type, or null if none is.
         */
        LimitItem getLimit(ApplianceType type) {
            LimitItem found = null;
            // Starting below 0 lets a catch-all item win, and the strict comparison keeps the
            // first of equally specific items.
            int best = -1;
            for (LimitItem item : limits) {
                int m = item.match(type);
                if (m > best) {
                    best = m;
                    found = item;
                }
            }
            return found;
        }

        /**
         * True if value is outside the limit for the appliance type; a type without a limit value
         * is never outside.
         */
        public boolean isOutOfLimit(float value, ApplianceType type) {
            LimitItem item = getLimit(type);
            // The reading is compared with the limit value itself, and both subclasses compare
            // strictly, so a reading equal to the limit is never out of limit.
            return item != null && isWorse(value, item.getValue());
        }

        /**
         * True if newValue is a worse reading than oldValue.
         */
        public abstract boolean isWorse(float newValue, float oldValue);
    }

    /**
     * The measured value must not fall below the limit (e.g. insulation resistance).
     */
    public static class Minimum extends Limit {

        public Minimum(String identifier) {
            super(identifier);
        }

        @Override
        public boolean isWorse(float newValue, float oldValue) {
            // For a minimum a lower reading is worse, e.g. 0.9 against a limit of 1.0.
            return newValue < oldValue;
        }
    }

    /**
     * The measured value must not rise above the limit (e.g. leakage current).
     */
    public static class Maximum extends Limit {

        public Maximum(String identifier) {
            super(identifier);
        }

        @Override
        public boolean isWorse(float newValue, float oldValue) {
            // For a maximum a higher reading is worse, e.g. 0.01 against a limit of 0.0035.
            return newValue > oldValue;
        }
    }
}
