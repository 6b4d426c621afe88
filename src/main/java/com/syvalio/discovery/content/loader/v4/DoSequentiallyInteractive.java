/*
 * Holds the child interactions of a "DoSequentially" interaction.
 */
package com.syvalio.discovery.content.loader.v4;

public class DoSequentiallyInteractive extends Interactivity {
    public Interactivity[] childActions;
    public DoSequentiallyInteractive() { this.type = "DoSequentially"; }
}
