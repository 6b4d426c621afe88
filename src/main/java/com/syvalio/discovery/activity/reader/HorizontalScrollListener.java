/*
 * Horizontal ScrollListener implementation that keeps a reference to the StandardPageAssembler it
 * was made for.
 */
package com.syvalio.discovery.activity.reader;

import com.syvalio.discovery.activity.reader.view.NoisyHorizontalScrollView;

/**
 * Holds only the assembler and declares no callbacks.
 */
public class HorizontalScrollListener implements NoisyHorizontalScrollView.ScrollListener {
    final StandardPageAssembler assembler;

    public HorizontalScrollListener(StandardPageAssembler assembler) {
        this.assembler = assembler;
    }
}
