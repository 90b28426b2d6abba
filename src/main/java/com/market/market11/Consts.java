package com.market.market11;

/**
 * Constants shared between screens.
 */
public class Consts {

    /** Intent extra: the list of PermissionInfo that the permissions screen shows. */
    public static final String PERM_INFOS_KEY = "perm_infos";
}
