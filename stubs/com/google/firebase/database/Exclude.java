/*
 * Replacement for Firebase's Exclude annotation (a local stand-in, not the maker's SDK): a getter,
 * setter or field marked with it is left out when objects are mapped to and from stored data.
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
