/*
 * Holds the target ids of an "IncrementContentState" interaction; the inherited value field gives
 * the step direction.
 */
package com.syvalio.discovery.content.loader.v4;

import java.util.UUID;

public class IncrementContentStateInteractive extends Interactivity {
    public UUID[] targets;
    public IncrementContentStateInteractive() { this.type = "IncrementContentState"; }
}
