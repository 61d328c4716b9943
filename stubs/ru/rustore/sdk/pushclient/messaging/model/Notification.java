// Stand-in for the RuStore push client, which no registry serves here: a push's notification payload.
package ru.rustore.sdk.pushclient.messaging.model;

public final class Notification {}
