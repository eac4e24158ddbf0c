package org.calvebex.example;

/** The echo service in the app's ":remote" process. */
public class RemoteEchoService extends EchoService {}
