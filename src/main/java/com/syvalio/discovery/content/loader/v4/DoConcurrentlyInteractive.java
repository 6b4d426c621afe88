/*
 * Holds the child interactions of a "DoConcurrently" interaction.
 */
package com.syvalio.discovery.content.loader.v4;

public class DoConcurrentlyInteractive extends Interactivity {
    public Interactivity[] childActions;
    public DoConcurrentlyInteractive() { this.type = "DoConcurrently"; }
}
