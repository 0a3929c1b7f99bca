/*
 * Copies text from an input stream to an output stream one line at a time, handing each line to an
 * overridable hook after writing it. Both streams are closed when the input ends, and any failure
 * is kept in the inherited field for the starting thread to rethrow.
 */
package com.vmware.subprocess;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

public class LinePumpThread extends PumpThread {

   public LinePumpThread(InputStream in, OutputStream out) {
      super(in,out);
   }
   
   public void run() {
      try(BufferedReader _in = new BufferedReader(new InputStreamReader(in))) {
         try(PrintStream _out = new PrintStream(out)) {
            String line;
            // readLine strips the line terminator and println writes the platform separator, so
            // line endings may change in the copy.
            while(null != (line=_in.readLine())) {
               _out.println(line);
               onLine(line);
            }
         }

         // Cleared only after both streams have closed without error.
         t=null;
      } catch (Exception e) {
         if(e instanceof RuntimeException)
            t=(RuntimeException)e;
         else
            t=new RuntimeException(e);
      }
   }
   
   /**
    * Empty hook called after each line is written.
    */
   public void onLine(String line) {
      
   }
}
