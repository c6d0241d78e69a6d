package com.jrummyapps.safetynetchecker.models.events;

/**
 * An event posted to refresh the results.
 */
public class RefreshEvent {}
