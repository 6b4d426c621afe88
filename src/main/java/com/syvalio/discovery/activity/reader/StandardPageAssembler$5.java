package com.syvalio.discovery.activity.reader;

import com.syvalio.discovery.activity.reader.view.NoisyHorizontalScrollView;

/**
 * Holds only the assembler and declares no callbacks.
 */
public class StandardPageAssembler$5 implements NoisyHorizontalScrollView.ScrollListener {
    final StandardPageAssembler assembler;

    public StandardPageAssembler$5(StandardPageAssembler assembler) {
        this.assembler = assembler;
    }
}
