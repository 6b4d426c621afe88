package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.model.Action;
import com.syvalio.discovery.content.model.InteractiveObject;

import java.util.List;

/**
 * Turns one interaction into model actions for a given object and may throw ContentException.
 * Implementations are looked up by type string in V4ParserBundle.interactivityParsers.
 */
public interface InteractivityParser<T extends Interactivity> {
    List<Action> parse(T interactivity, InteractiveObject interactiveObject, V4ParserBundle coreParserBundle) throws ContentException;
}
