/*
 * Sleep interactivity data: a delay in milliseconds plus target names.
 */
package com.syvalio.discovery.content.loader.v4;

public class SleepInteractive extends Interactivity
{
    public String[] targets;
    public int      millis;

    public SleepInteractive() {
        type = "Sleep";
    }

}
