package com.syvalio.discovery.event;

/**
 * Base class for events posted on the Otto bus.
 */
public class BaseOttoEvent {}
