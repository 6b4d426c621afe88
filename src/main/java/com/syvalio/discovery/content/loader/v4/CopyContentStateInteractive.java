/*
 * Holds a "CopyContentState" interaction: one source id paired with an array of target ids.
 */
package com.syvalio.discovery.content.loader.v4;

import java.util.UUID;

public class CopyContentStateInteractive extends Interactivity {
    public UUID sourceUuid;
    public UUID[] targets;
    public CopyContentStateInteractive() { this.type = "CopyContentState"; }
}
