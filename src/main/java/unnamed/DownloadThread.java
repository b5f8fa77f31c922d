/*
 * Runs one file transfer on its own thread for a FileDownloader. It clears leftover transfer
 * state, then prepares the local file: it either creates it or reopens it for append to get the
 * resume offset. It then calls the owner's execute repeatedly until the slices complete, the
 * transfer stops, or an event has been dispatched. Per-call data lengths are summed, a throughput
 * estimate goes to the shared counter, and one outcome is reported (5 complete, 6 incomplete, 7
 * error). The finally block restores the active count, closes any socket left in the params and
 * cancels the owner's timer.
 */
package unnamed;

final class DownloadThread extends Thread {
   private final MediaInfo params;
   private final boolean newFile;
   private final String path;
   private final FileDownloader owner;

   DownloadThread(FileDownloader owner, MediaInfo params, boolean newFile, String path) {
      this.owner = owner;
      this.params = params;
      this.newFile = newFile;
      this.path = path;
   }

   public final void run() {
      // This is paired with decrementActive in the finally block, which also runs on the early
      // returns below.
      FileDownloader.getAndIncrementActive(owner);
      
      owner.registry.lookup("UtilsIntf.class.getName()");
		  FileOperations fileutil = null;

      try {
         int totalLength = 0;
         long offset = 0L;

         FileDownloader.cleanupTransfer(owner, params);

         params.remove("stop");
         params.put("msg", "Initializing...");
         params.put("newfile", this.newFile + "");

         // The file helper here only creates or measures the target. It is closed in the finally,
         // so each later chunk write reopens the file.
         fileutil = this.owner.openFile(this.params);

		     try {                    
            if (this.newFile) {
               fileutil.create(this.path);
            } else {
               // For a resume, the existing file length becomes the offset handed to execute.
               offset = fileutil.openForAppend(this.path);
            }
         } catch (SecurityException e) {
            this.owner.notifyListeners(7, this.params, e);
            return;
         } catch (Exception e) {
            this.owner.notifyListeners(7, this.params, e);
            return;
         } finally {
            fileutil.close();
            fileutil = null;
         }

         try {
            long startTime = System.currentTimeMillis();
            params.put("offset", offset + "");

            // Each execute call handles one slice and returns false when the transfer is stopped.
            // "dispatched" turns true once a final event, such as an error, has been sent.
            while(this.owner.execute(this.params) && !"true".equals(this.params.get("dispatched"))) {
               int dlen = 0;

               try {
                  // A missing or malformed length counts as zero instead of ending the loop.
                  dlen = Integer.parseInt((String)this.params.get("fd-data-len"));
               } catch (Exception e) {
            	   dlen = 0;
               }

               totalLength += dlen;
               
               if (this.params.containsKey("stream")) {
            	   FileDownloader.transport.addCount(dlen);
               }

               if (this.owner.complete) {
                  break;
               }
            }

            // An invalidated, already reported or stopped transfer ends here without a completion
            // event.
            if (this.params.containsKey("invalid")) {
               return;
            }

            if ("true".equals(this.params.get("dispatched"))) {
               return;
            }

            if ("true".equals(this.params.get("stop"))) {
               return;
            }

            this.params.put("pdulen", new Integer(totalLength));
            if (this.owner.complete) {
               // Only transfers over 10240 bytes update the rate, measured in bits per
               // millisecond. For example, 20480 bytes in 100 ms gives 163840 / 100 = 1638. That
               // value goes to setLimit, and HttpFileDownloader sizes its read buffer from
               // getLimit.
               if (totalLength > 10240) {
                  long delta = System.currentTimeMillis() - startTime;
            	   FileDownloader.setSpeed(owner,(totalLength << 3) / (int)Math.max(delta, 1L));
            	   FileDownloader.transport.setLimit(FileDownloader.getSpeed(owner));
               }

               String key;
					if ((key = (String) this.params.get("piggykey")) != null) {
						try {
							String val = (String) this.params.get("piggyvalue");
							this.owner.reportProperty(key, val);
						} catch (Exception e) {
						}
					}

               this.owner.notifyListeners(5, this.params, null);
            } else {
               this.owner.notifyListeners(6, this.params, null);
            }
         } catch (Exception ex) {
            Exception e = ex;
            if (!this.params.containsKey("invalid")) {
               // The watchdog flag turns the failure into a TimeoutException, so listeners see the
               // timeout as the cause.
               if (this.params.containsKey("wdogtimedout")) {
                  this.params.remove("wdogtimedout");
                  e = new TimeoutException("watchdog expired");
               }

               this.owner.notifyListeners(7, this.params, e);
            }
         }
      } catch (Exception exc) {
      } finally {
     	  FileDownloader.decrementActive(owner);
         try {
            Transport socket;
            if ((socket = (Transport)this.params.get("socket")) != null) {
               socket.close();
               this.params.remove("socket");
            }
         } catch (Exception e) {
         }

         // run on the owner cancels its inactivity timer.
         this.owner.run();
      }

   }

}
