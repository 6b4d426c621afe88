/*
 * Vertical ScrollListener implementation that keeps the StandardPageAssembler it was made for.
 */
package com.syvalio.discovery.activity.reader;

import com.syvalio.discovery.activity.reader.view.NoisyScrollView;

/**
 * Holds only the assembler and declares no callbacks.
 */
public class VerticalScrollListener implements NoisyScrollView.ScrollListener {
    final StandardPageAssembler assembler;

    public VerticalScrollListener(StandardPageAssembler assembler) {
        this.assembler = assembler;
    }
}
