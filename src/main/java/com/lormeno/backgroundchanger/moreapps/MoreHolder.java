package com.lormeno.backgroundchanger.moreapps;

/**
 * One entry of Apis.apps_list. Nothing reads a member of it yet, so it has none.
 */
public class MoreHolder {
}
