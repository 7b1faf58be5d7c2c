package org.welravio.skf.cli;

import org.welravio.skf.imp.guoshi.GuoShiSKFApiLibrary;

/**
 * The YDX SKF library (WTSKFInterface on Windows, SKFInterface on Linux): the same standard SKF
 * API as GuoShiSKFApiLibrary, loaded from the other maker's library.
 */
public interface WindowSKFApi extends GuoShiSKFApiLibrary {
}
