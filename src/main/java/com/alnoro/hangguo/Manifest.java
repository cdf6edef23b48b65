/*
 * Holds the push-message permission name as a string constant.
 */
package com.alnoro.hangguo;

public final class Manifest { 
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.alnoro.hangguo.permission.JPUSH_MESSAGE";
    }
}
