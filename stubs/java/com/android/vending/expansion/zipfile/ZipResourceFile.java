// Stand-in for the Play expansion zip file library, which no registry here serves. TheActivity
// only declares a field of this type, so it has no members.
package com.android.vending.expansion.zipfile;

public class ZipResourceFile {
}
