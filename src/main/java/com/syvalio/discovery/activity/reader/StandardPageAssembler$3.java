package com.syvalio.discovery.activity.reader;

import com.syvalio.discovery.activity.reader.view.NoisyScrollView;

/**
 * Holds only the assembler and declares no callbacks.
 */
public class StandardPageAssembler$3 implements NoisyScrollView.ScrollListener {
    final StandardPageAssembler assembler;

    public StandardPageAssembler$3(StandardPageAssembler assembler) {
        this.assembler = assembler;
    }
}
