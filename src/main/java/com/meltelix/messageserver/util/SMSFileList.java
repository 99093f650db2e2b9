package com.meltelix.messageserver.util;

import java.io.File;
import java.io.FileFilter;

public class SMSFileList implements FileFilter {

  @Override
  public boolean accept(File f) {
    //Check for the SMS file only otherwise Reject the File.
    if(f.getName().toLowerCase().endsWith(".sms")) return true;
    return false;
  }
}
