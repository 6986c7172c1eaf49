/* Stand-in for the consent library, which no registry serves: how a user consented to release attributes. */
package ch.SWITCH.aai.uApprove.components;

public enum ConsentMode {
    /** The user is asked at every login, so nothing is released without the user. */
    CHECK_ALWAYS,
    /** The user consented to release all attributes to every service provider. */
    GLOBAL,
    /** The user consented to release the attributes that were shown, to this service provider. */
    PROVIDER_SPECIFIC
}
