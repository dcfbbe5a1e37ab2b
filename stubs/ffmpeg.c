/* Stand-in for the one libffmpeg.so that Android builds ship: built from this empty file, it only
 * links Debian's FFmpeg libraries (libavformat, libavcodec, libavutil, libswresample). */
