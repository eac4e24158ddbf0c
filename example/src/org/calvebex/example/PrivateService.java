package org.calvebex.example;

/** An echo service that is not exported. */
public class PrivateService extends EchoService {}
