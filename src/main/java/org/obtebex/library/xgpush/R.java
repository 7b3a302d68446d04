package org.obtebex.library.xgpush;

public final class R {}
