package edu.melvatix.dasu.measurement;

/**
 * Kind of test the coordinator dispatches, one at a time, through the client.
 */
public enum TestType {
    AZUREUS_DL, AZUREUS_UL, AZUREUS_DL_ENCRYPTION, AZUREUS_UL_ENCRYPTION, AZUREUS_UPNP, FORCE_SEEDING_THROUGH_PORT
}
