package com.calvebex.loader;

import java.io.File;

/** A native library to handle: the file, its name, its cached copy and its bias. */
record Job(File so, String name, File cached, long bias) {}
