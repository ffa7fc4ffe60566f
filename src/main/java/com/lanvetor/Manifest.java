/*
 * Holds two custom permission names as string constants for use in code.
 */
package com.lanvetor;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lanvetor.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.lanvetor.permission.RECEIVE_ADM_MESSAGE";
    }
}
