package org.norvozo;

/** Variant activity; MainActivity sets running113 when this subclass is launched. */
public class MainActivity113 extends MainActivity {}
