// Stand-in for the maker's com.pf.ymk.engine.EngineItem: one detected face as the engine reports it.
package com.pf.ymk.engine;

public class EngineItem {
}
