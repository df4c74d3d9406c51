// Stand-in for the measurement SDK behind this package (not served anywhere); see AdSession.
package b.c.a.a.b.b.a;

public enum InteractionType {
    CLICK,
    INVITATION_ACCEPTED
}
