/*
 * Holds the visitor contract by which an object turns itself into an Event using a
 * StandardEventAssembler, as MultistateGoToAction does for CopyContentStateActor.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;

public interface EventAssembler {

    public static interface EventAssemblerVisitor {

        public Event visitEventAssembler(StandardEventAssembler eventAssembler);
    }

}
