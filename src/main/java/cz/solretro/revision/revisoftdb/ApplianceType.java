package cz.solretro.revision.revisoftdb;

import java.io.Serializable;
import java.util.ResourceBundle;

/**
 * Typ zarizeni
 * 
 */
public class ApplianceType implements Comparable, Serializable {
    // <editor-fold desc="Constants">
    /**
     * Maska pro typ
     */
    private static final int TYPE_MASK = 0xf00;
    /**
     * TYpe zarizeni - neznamy
     */
    private static final int TYPE_UNKNOWN = 0x900;
    /**
     * Typ zarizeni 1
     */
    private static final int TYPE_1 = 0x100;
    /**
     * Typ zarizeni 2
     */
    private static final int TYPE_2 = 0x200;
    /**
     * Typ zarizeni 3
     */
    private static final int TYPE_3 = 0x300;
    /**
     * Typ zarizeni 4
     */
    private static final int TYPE_4 = 0x400;
    /**
     * Typ zarizeni 5
     */
    private static final int TYPE_5 = 0x500;
    /**
     * Typ zarizeni 6
     */
    private static final int TYPE_6 = 0x600;
    /**
     * Maska pro tridu
     */
    private static final int CLASS_MASK = 0xf0;
    /**
     * Trida I
     */
    private static final int CLASS_I = 0x10;
    /**
     * Trida II
     */
    private static final int CLASS_II = 0x20;
    /**
     * Trida III
     */
    private static final int CLASS_III = 0x30;
    /**
     * Trida neznama
     */
    private static final int CLASS_UNKNOWN = 0x90;
    /**
     * Maska skupiny zarizeni
     */
    private static final int GROUP_MASK = 0xf;
    /**
     * Skupina zarizeni A
     */
    private static final int GROUP_A = 0x1;
    /**
     * Skupina zarizeni B
     */
    private static final int GROUP_B = 0x2;
    /**
     * Skupina zarizeni C
     */
    private static final int GROUP_C = 0x3;
    /**
     * Skupina zarizeni D
     */
    private static final int GROUP_D = 0x4;
    /**
     * Skupina zarizeni E
     */
    private static final int GROUP_E = 0x5;
    /**
     * Skupina zarizeni neznama
     */
    private static final int GROUP_UNKNOWN = 0x9;
    
    // </editor-fold>
    
    // <editor-fold desc="Types">
    /**
     * Trida spotrebice
     */
    public static enum ApplianceClass {I, II, III, UNKNOWN}
    /**
     * Skupina zarizeni
     */
    public static enum  ApplianceGroup {A_B, B_BF, C_CF, D_CFd, E_U, UNKNOWN}
    /**
     * Typ zarizeni
     */
    public static  enum ApplianceSubType {TYPE12, TYPEDELETED, TYPE3, TYPE45,TYPE5_DELETED, TYPE6, UNKNOWN}
    
    // </editor-fold>
    
    /**
     * Aktualni trida spotrebice
     */
    private ApplianceClass applianceClass;
    /**
     * Aktualni skupina zarizeni
     */
    private ApplianceGroup applianceGroup;
    /**
     * Aktualni typ zarizeni
     */
    private ApplianceSubType applianceSubType;
    
    /**
     * Resource- zdroj dat
     */
    static ResourceBundle resource;
    
    /**
     * CTor
     * @param _applianceGroup
     * @param _applianceClass
     * @param _applianceSubType
     */
    public ApplianceType(ApplianceGroup _applianceGroup,ApplianceClass _applianceClass, ApplianceSubType _applianceSubType) {
        applianceClass = _applianceClass;
        applianceGroup = _applianceGroup;
        applianceSubType = _applianceSubType;
        // The bundle is static and set only here, so the static
        // getApplianceSubType(ApplianceSubType) needs at least one instance to have been
        // constructed first. Every construction loads it again.
        resource = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");
    }
    
    /**
     * Ctor
     */
    public ApplianceType() {
        this(ApplianceGroup.A_B,ApplianceClass.I, ApplianceSubType.TYPE12);
    }

    /**
     * Vraci instanci tridy
     * @param t hodnota celeho cisla
     * @return
     */
    static public ApplianceType getInstance(int t) {
        // A digit that matches no case leaves the default, so 0 decodes to A_B, I, TYPE12.
        // Example: 0x423 gives TYPE45, C_CF, class II. Both 0x100 and 0x200 decode to TYPE12, and
        // both 0x400 and 0x500 decode to TYPE45.
        ApplianceClass cls=ApplianceClass.I;
        ApplianceGroup group=ApplianceGroup.A_B;
        ApplianceSubType type=ApplianceSubType.TYPE12;
        switch (t & TYPE_MASK) {
            case TYPE_1:
                type=ApplianceSubType.TYPE12;
                break;
            case TYPE_2:
                type=ApplianceSubType.TYPE12;
                break;
            case TYPE_3:
                type=ApplianceSubType.TYPE3;
                break;
            case TYPE_4:
                type=ApplianceSubType.TYPE45;
                break;
            case TYPE_5:
                type=ApplianceSubType.TYPE45;
                break;
            case TYPE_6:
                type=ApplianceSubType.TYPE6;
                break;
            case TYPE_UNKNOWN:
                type=ApplianceSubType.UNKNOWN;
                break;
        }
        switch (t & GROUP_MASK) {
            case GROUP_A:
                group=ApplianceGroup.A_B;
                break;
            case GROUP_B:
                group=ApplianceGroup.B_BF;
                break;
            case GROUP_C:
                group=ApplianceGroup.C_CF;
                break;
            case GROUP_D:
                group=ApplianceGroup.D_CFd;
                break;
            case GROUP_E:
                group=ApplianceGroup.E_U;
                break;
            case GROUP_UNKNOWN:
                group=ApplianceGroup.UNKNOWN;
                break;
        }
        switch (t & CLASS_MASK) {
            case CLASS_I:
                cls=ApplianceClass.I;
                break;
            case CLASS_II:
                cls=ApplianceClass.II;
                break;
            case CLASS_III:
                cls=ApplianceClass.III;
                break;
            case CLASS_UNKNOWN:
                cls=ApplianceClass.UNKNOWN;
                break;
        }
        return new ApplianceType(group, cls, type);
    }
    
    /**
     * Převede do integeru
     * @param t
     * @return
     */
    public static int toInteger(ApplianceType t) {
        // The result is one digit per field ORed together, and the three digits never overlap.
        // Example: TYPE45, C_CF, II gives 0x400 | 0x3 | 0x20 = 0x423. TYPE12 always encodes as 0x1
        // and TYPE45 as 0x4 in the type digit, so decoding 0x2xx or 0x5xx and encoding again
        // changes that digit.
        int type=0;
        
        // TYPEDELETED and TYPE5_DELETED match no case and leave the type digit at 0, which
        // getInstance reads back as TYPE12. A null argument or a null field throws
        // NullPointerException.
        switch (t.getApplianceSubType()) {
            case TYPE12:
                type=TYPE_1;
                break;
            case TYPE3:
                type=TYPE_3;
                break;
            case TYPE45:
                type=TYPE_4;
                break;
            case TYPE6:
                type=TYPE_6;
                break;
                case UNKNOWN:
                type=TYPE_UNKNOWN;
                break;
        }

        switch (t.getApplianceGroup()) {
            case A_B:
                type|=GROUP_A;
                break;
            case B_BF:
                type|=GROUP_B;
                break;
            case C_CF:
                type|=GROUP_C;
                break;
            case D_CFd:
                type|=GROUP_D;
                break;
            case E_U:
                type|=GROUP_E;
                break;
            case UNKNOWN:
                type|=GROUP_UNKNOWN;
                break;
        }
        
        switch (t.getApplianceClass()) {
            case I:
                type|=CLASS_I;
                break;
            case II:
                type|=CLASS_II;
                break;
            case III:
                type|=CLASS_III;
                break;
            case UNKNOWN:
                type|=CLASS_UNKNOWN;
                break;
        }

        return type;
    }
    
    // <editor-fold desc="Get Appliances texts">
    /**
     * Vraci kod skupiny zarizeni  {@link ApplianceGroup}
     * @param t
     * @return
     */
    public static String getApplianceGroupType6(ApplianceGroup t) {
        // UNKNOWN has no label here and falls through to "?".
        switch (t) {
            case A_B:
                return "B";
            case B_BF:
                return "BF";
            case C_CF:
                return "CF";
            case D_CFd:
                return "CFd";
            case E_U:
                return "U";
        }
        return  "?";
    }
    
    /**
     * Vraci kod skupiny zarizeni  {@link ApplianceGroup}
     * @param t
     * @return
     */
    public static String getApplianceGroupType15(ApplianceGroup t) {
        switch (t) {
            case A_B:
                return "A";
            case B_BF:
                return "B";
            case C_CF:
                return "C";
            case D_CFd:
                return "D";
            case E_U:
                return "E";
        }
        return  "?";
    }
    
    /**
     * Vraci kod skupiny zarizeni  {@link ApplianceGroup}
     * @param t {@link ApplianceType}
     * @return
     */
    public static String getApplianceGroup(ApplianceType t) {
         // TYPE6 uses the B/BF/CF/CFd/U labels and every other subtype the letters A to E.
         // ApplianceTypeDialog.setSubType relabels its group buttons by the same rule.
         if (t.getApplianceSubType()==ApplianceSubType.TYPE6)
             return getApplianceGroupType6(t.getApplianceGroup());
       return getApplianceGroupType15(t.getApplianceGroup());
    }
    
    /**
     * Vraci kod tridy zarizeni {@link ApplianceClass}
     * @param t
     * @return
     */
    public static String getApplianceClass(ApplianceType t) {
        switch (t.getApplianceClass()) {
            case I:
                return "I";
            case II:
                return "II";
            case III:
                return "III";
        }
        return "?";
    }
    
    /**
     * Vraci kod typu zarizeni {@link ApplianceSubType}
     * @param t
     * @return
     */
    public static String getApplianceSubType(ApplianceSubType t){
         // Depends on the static bundle set by the constructor. The keys match the labels of the
         // subtype radio buttons in ApplianceTypeDialog.
         switch (t) {
             case TYPE12:
                return resource.getString("ApplianceType2");  // NOI18N
            case TYPE3:
                return resource.getString("ApplianceType3");  // NOI18N
            case TYPE45:
                return resource.getString("ApplianceType4");  // NOI18N
            case TYPE6:
                return resource.getString("ApplianceType6");  // NOI18N
         }
          return "?";
    }

    /**
     * Vraci kod typu zarizeni {@link ApplianceSubType}
     * @param t {@link ApplianceType}
     * @return
     */
    public static String getApplianceSubType(ApplianceType t){
       return getApplianceSubType(t.getApplianceSubType());
    }
      
    /**
     * Vraci vychozi periodu revize pro zarizeni.
     * @param t
     * @return Pro necinny spotrebic vraci 0, podle normy, pro neznamy typ zarizeni -1
     */
    public static int getDefaultRevisionInterval(ApplianceType t) {
        // A null type yields 0, the same value as a type with no periodic revision. Any
        // combination not listed below yields -1, e.g. an UNKNOWN subtype, or an UNKNOWN group
        // outside TYPE6.
        if (t == null )
            return 0;
        ApplianceClass cls=t.getApplianceClass();
        ApplianceSubType type=t.getApplianceSubType();
        ApplianceGroup group=t.getApplianceGroup();
        // For TYPE6, every group other than A_B and E_U yields 24, UNKNOWN included.
        if (type==ApplianceSubType.TYPE6) {
            if (group == ApplianceGroup.A_B || group == ApplianceGroup.E_U)
                return 12;
            else 
                return 24;
        }
        if (type==ApplianceSubType.TYPE45) {
            if (group==ApplianceGroup.A_B)
                return 0;
            else if (group==ApplianceGroup.B_BF) {
                // Classes II, III and UNKNOWN all take the longer interval.
                if (cls==ApplianceClass.I)
                    return 3;
                else 
                    return 6;
            } else if (group==ApplianceGroup.C_CF) {
                if (cls==ApplianceClass.I)
                    return 6;
                else 
                    return 12;
            } else if (group==ApplianceGroup.D_CFd || group==ApplianceGroup.E_U)
                return 12;
        }
        
        if (type==ApplianceSubType.TYPE3 || type==ApplianceSubType.TYPE12) {
            if (group==ApplianceGroup.A_B)
                return 0;
            else if (group==ApplianceGroup.B_BF)
                return 6;
            else if (group==ApplianceGroup.C_CF || group==ApplianceGroup.D_CFd || group==ApplianceGroup.E_U)
                return 24;
        }
        return -1;
    }
    
    /**
     * Vraci popis typu zarizeni
     * @param type
     * @return
     */
    static public String getApplianceTypeString(ApplianceType type) {
        StringBuilder builder=new StringBuilder();
        builder.append(ApplianceType.getApplianceGroup(type));
        builder.append(" ");
        builder.append(ApplianceType.getApplianceClass(type));
        builder.append(" ");
        builder.append(ApplianceType.getApplianceSubType(type));
        return builder.toString();
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Getters & Setters">
    /** Getter for property applianceClass.
     * @return Value of property applianceClass.
     *
     */
    public ApplianceClass getApplianceClass() {
        return this.applianceClass;
    }
    
    /** Setter for property applianceClass.
     * @param applianceClass New value of property applianceClass.
     *
     */
    public void setApplianceClass(ApplianceClass applianceClass) {
        this.applianceClass = applianceClass;
    }
    
    /** Getter for property applianceGroup.
     * @return Value of property applianceGroup.
     *
     */
    public ApplianceGroup getApplianceGroup() {
        return this.applianceGroup;
    }
    
    /** Setter for property applianceGroup.
     * @param applianceGroup New value of property applianceGroup.
     *
     */
    public void setApplianceGroup(ApplianceGroup applianceGroup) {
        this.applianceGroup = applianceGroup;
    }
    
    /** Getter for property applianceSubType.
     * @return Value of property applianceSubType.
     *
     */
    public ApplianceSubType getApplianceSubType() {
        return this.applianceSubType;
    }
    
    /** Setter for property applianceSubType.
     * @param applianceSubType New value of property applianceSubType.
     *
     */
    public void setApplianceSubType(ApplianceSubType applianceSubType) {
        this.applianceSubType = applianceSubType;
    }
    // </editor-fold>
    
    /**
     * Porovnani typu tridy
     * @param obj
     * @return
     */
    @Override
    public boolean equals(Object obj) {
        if (obj==null)
            return false;
        if (obj instanceof ApplianceType) {
            ApplianceType t=(ApplianceType)obj;
            return (applianceClass==t.getApplianceClass() && applianceGroup==t.getApplianceGroup() && applianceSubType==t.getApplianceSubType());
        }
        return false;
    }
    
    /**
     * Hash hodnota
     * @return
     */
    @Override
    public int hashCode() {
        // Enum hash codes are identity-based, so this value differs between JVM runs and must not
        // be stored. It uses the same three fields as equals.
        int hash = 5;
        hash = 47 * hash + (this.applianceClass != null ? this.applianceClass.hashCode() : 0);
        hash = 47 * hash + (this.applianceGroup != null ? this.applianceGroup.hashCode() : 0);
        hash = 47 * hash + (this.applianceSubType != null ? this.applianceSubType.hashCode() : 0);
        return hash;
    }
    
    /**
     * Popis
     * @return
     */
    @Override
    public String toString(){
        return(ApplianceType.getApplianceTypeString(this));
    }
    
    /**
     * Porovnavani trid zarizeni
     * @param o   Druhy typ
     * @return  0 - stejne, jinak rozdil poradi skupiny, pripadne tridy
     */
    @Override
    public int compareTo(Object o) {
        // Compares the argument against this, so groups sort in reverse enum order. With this A_B
        // and the other C_CF the result is 2, so A_B sorts after C_CF. Group, class and subtype
        // are compared in turn, so the result is 0 only when equals is true. A non-ApplianceType
        // argument throws ClassCastException.
        ApplianceType t=(ApplianceType)o;
          int ret= t.applianceGroup.compareTo(applianceGroup);
        if (ret==0) {   // Stejna skupina...
           ret =t.applianceClass.compareTo(applianceClass);
            if (ret==0) {   // stejna trida...
                 ret =t.applianceSubType.compareTo(applianceSubType);
            }
        }
        return ret;
    }
}
