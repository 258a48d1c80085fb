/*
 * Declares an empty public class in the model package with no state.
 */
package com.evtenor.smartzt_x1.model;

public class BleModel {}
