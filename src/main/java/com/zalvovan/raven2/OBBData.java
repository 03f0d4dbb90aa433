package com.zalvovan.raven2;

public class OBBData {
    public static final String AppType = "";

    public static class XAPKFile {
        public final boolean mIsMain;
        public final long mFileSize;
        public final String mFileVersion;

        XAPKFile(boolean isMain, String fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    public static final XAPKFile[] xAPKS = {
            new XAPKFile(
                    true, // true: main file  false: patch file
                    "10903", // Version of the file.
                    435101414L // Size of the file in bytes.
            )
    };
}
