/* Stand-in for SQLCipher's native library on the JVM (tests and the start only): an empty library, built by
   aapt.sh into target/native, so that the app's System.loadLibrary("sqlcipher") succeeds. The SQLCipher
   classes the app calls are replaced by stubs/net/zetetic/..., which store without encryption. */
