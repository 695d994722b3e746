/*
 * Names three collection kinds: plain collection, set and list.
 */
package com.calvitro.kernel.typesystem.model;

public enum TypeOfCollection {
	COLLECTION, SET, LIST
}
