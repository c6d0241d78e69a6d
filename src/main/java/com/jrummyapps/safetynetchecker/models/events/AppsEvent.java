/*
 * Holds no fields, so an instance carries only its type.
 */
package com.jrummyapps.safetynetchecker.models.events;

public class AppsEvent {}
