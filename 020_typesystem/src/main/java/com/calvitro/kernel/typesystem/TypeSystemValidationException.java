/*
 * Carries a validation failure together with a CODE constant and builds its message from the
 * validationErrors resource bundle. The constant's name is the bundle key, and the varargs
 * arguments fill that pattern's placeholders. The name is also put in brackets at the front of the
 * message, so callers can match on either getCode or the text.
 */
package com.calvitro.kernel.typesystem;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Signalling technical type was inconsistent; identified by a stable code
 */

public class TypeSystemValidationException extends RuntimeException {

  private static final long serialVersionUID = -435165812100110287L;

  private static final String BUNDLE_NAME = "validationErrors";
  /**
   * The bundle is loaded once when the class initialises. If it is absent, initialisation fails
   * and no instance can be created.
   */
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
  private final CODE code;

  public TypeSystemValidationException(final CODE code, final String... arguments) {
    super(getString(code, arguments));
    this.code = code;
  }

  public TypeSystemValidationException(final Throwable throwable, final CODE code, final String... arguments) {
    super(getString(code, arguments), throwable);
    this.code = code;
  }

  public CODE getCode() {
    return code;
  }

  private static String getString(final CODE code, final String... arguments) {
    // A constant without a bundle key makes getString throw MissingResourceException while the
    // exception is being constructed. The cast to Object[] passes the arguments as the format
    // array rather than as one element. For example, MOB_PK_MIXIN with a code and an extension
    // makes them {0} and {1}, and the message starts with [MOB_PK_MIXIN].
    String pattern = RESOURCE_BUNDLE.getString(code.name());
    return "[" + code.name() + "] " + MessageFormat.format(pattern, (Object[]) arguments);
  }


  /**
   * Constant names are the lookup keys in validationErrors, so renaming or adding a constant needs
   * a matching bundle entry.
   */
  public enum CODE {

    ATT_QLF_DUP,

    ATT_QLF_DUP_PAR,

    ATT_LOC_MND_FBD,

    ATT_LOC_UNI_FBD,

    ATT_UNI_MND_MIS,

    ATT_GEN_NUM_REQ,

    ATT_GEN_LOC,

    ATT_PST_DUP,

    ATT_PST_FBD,

    ATT_PST_PRC,

    ATT_PST_LENGTH,

    ATT_PST_TYPE,

    ATT_PK_DUP,

    ATT_PK_MAN,

    ATT_PK_TYP_WRG,

    ATT_TYP_WRG,

    ATT_TYP_UNK,

    ATT_TYP_COL_WRG,

    ATT_TYP_COL_UNK,

    ATT_TYP_MAP_WRG1,

    ATT_TYP_MAP_WRG2,

    ATT_TYP_MAP_UNK,

    ATT_RED_FBD, //redefine forbidden

    ATT_LOC_MAP,

    ATT_LOC_COL,

    REL_MAP_DUP,

    REL_MAP_WRG_TYP,

    REL_MAP_UNK,

    REL_O2M_ATT_WRG_TYP,

    REL_O2M_MAP_WRG_TYP,

    REL_O2M_LOC_FBD,

    REL_O2M_MAP_LOC_FBD,

    REL_O2M_UNI_FBD,

    REL_M2M_ATT_WRG_TYP,

    REL_M2M_MAP_WRG_TYP,

    REL_M2M_MAP_NOT_M2M,

    REL_M2M_UNI_FBD,

    MOB_EXT_UNK,

    MOB_PST_MIS,

    MOB_PST_DUP,

    MOB_PST_MIXIN,

    MOB_EXT_MIXIN,

    MOB_PK_MIXIN,

    MOB_COD_DUP,

    MOB_ATTR_DUP,

    MOB_ATTR_UNQ_MIXIN,

    MOB_ATTR_MND_MIXIN,

    MOB_PKG_WRG1,

    MOB_PKG_WRG2,

    MOB_PK_SUBTYPE,

    MOB_PK_IDX_ATTR,

    ENU_COD_DUP,

    ENU_NO_VAL,

    ENU_NO_CLS,

    ENU_VAL_COD_DUP,

    MOB_PST_NAME,

    MOB_PST_IDX_EMPTY,

    MOB_PST_IDX_ATTR,

    MOB_PROP_MIXIN,

    MOB_UNIQ_IDX_SUBTYPE,

    MOB_IDX_ATTR_DUP,

    MOB_IDX_DUP,

    MOB_UIDX_MIXIN,

    MOB_TRAIT_DUP,

    //code quality
    ATT_CHI_MAN,

    PROP_REDEF,

    PROP_ATTR_DUPL,

    ATT_CNS_INV,

    ATT_TYP_INV,

    VAL_COD_DUP,

    VAL_CONSTR_MIS,

    VAL_GET_MIS,

    VAL_ATTR_DUP,

    DEF_VAL_FBD,

    //partOfOnly validation
    PARTOFONLY_AND_NAME,
    PARTOFONLY_REDEF,
    PARTOFONLY_AND_INDEX,
    PARTOFONLY_AND_UNIQUE,
    PARTOFONLY_RELATION;

  }

}
