/*
 * Looks up the post-save handlers for a declare type in a fixed static map.
 */
package kd.taxc.tsate.business.historydeclaration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handlers that run after downloaded declaration data was saved, by declare type.
 */
public class HistoryDeclarationHandlerFactory {

    /** declare type code -> handlers; no declare type has handlers */
    private static final Map<String, List<IHistoryDeclarationHanlde>> HANDLERS = new HashMap<>(8);

    /**
     * Handlers of the declare type; an empty list when it has none.
     */
    public static List<IHistoryDeclarationHanlde> get(String declareType) {
        // A fresh list is returned each time, so a caller can change it without touching the map.
        // An unknown or null type gives an empty list.
        return new ArrayList<>(HANDLERS.getOrDefault(declareType, Collections.emptyList()));
    }
}
