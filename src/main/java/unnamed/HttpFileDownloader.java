/*
 * HTTP implementation of the download step. Each execute call opens a fresh transport at the
 * stored offset and reads up to one slice into a buffer sized from the shared counter's limit.
 * writeChunk appends each read to the local file, and the offset and length keys in the MediaInfo
 * are updated for DownloadThread and listeners. The transfer is marked complete when the slice
 * reaches the transport's reported offset or the transport delivers its body whole. Otherwise
 * complete stays false, so DownloadThread calls execute again for the next slice.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class HttpFileDownloader extends FileDownloader {

   public final Object copy() {
      HttpFileDownloader c = new HttpFileDownloader();
      c.initSession();

      return c;
   }
   
   public final void register() {
      // Registers under FdloadListener.NAME instead of the base "FdloadIntf" key; registerAs still
      // sets up the session and settings.
      super.registerAs(this, FdloadListener.NAME);
   }

   public final boolean execute(MediaInfo params) {
      Transport socket = null;
      try {
         int offset = Integer.parseInt((String)params.get("offset"));
         int totalReadLength = 0;
         boolean  closeWhenDone = false;
         if (params.containsKey("invalid")) {
            throw new Exception("Transaciton has been invalidated");
         } else {
        	this.complete = false;

         	int blocksize = FileDownloader.transport.getLimit();

			boolean offline = false;
			
			try {
				offline = "yes".equals(((StatusTable) params.get("clip")).get("offline"));
			} catch (Exception e) {
			}
			
			if (offline) {
				// Offline clips use a fixed buffer of 100 << 10 = 102400 bytes and the type 3
				// transport, instead of the rate-derived limit.
				blocksize = 100 << 10;
			}
         	
            byte[] data = new byte[blocksize];
            // Stored so cleanup can drop the thread reference; it is removed again before a normal
            // return.
            params.put("thread", Thread.currentThread());
            socket = (Transport)params.get("socket");
            // A socket left over from an earlier slice is closed, so every call starts a new
            // request.
            if (socket != null) {
               this.closeSocket(params);
               socket = null;
            }

            String httpmethod;
            if ((httpmethod = (String)params.get("httpmethod")) == null) {
               httpmethod = "GET";
            }

            if (socket == null) {
               TransportFactory tf = (TransportFactory)this.registry.lookup("TransportFactoryIntf");
      
               if (offline) {
            	   socket = tf.create(3);
               } else {
            	   socket = tf.create(1);
               }
               
               params.put("socket", socket);
               // The sink lets the transport call accept on this downloader with these params.
               socket.setSink(this, params);
               closeWhenDone = false;
            }

            String url = (String)params.get("FdloadIntf.path");
            byte[] postcont = (byte[])params.get("content");
            // The counter value is the chunk length requested from the transport.
            int readChunkSize = FileDownloader.transport.getCount();

            socket.open(url, offset, readChunkSize, httpmethod, postcont, params);
            if (!socket.isChunked()) {
               int srcoffset = 0;
               byte bufferOffset = 0;
               // fileLen is this response's body length. totalLen is the transport's reported
               // offset; it is stored as filelen and checked against currOffset below.
               int fileLen = (int) socket.getLength();
               long totalLen = socket.getOffset();
               long startTime;
               int tmprdlen;
               int sliceLen;
               // Flags a body shorter than the requested chunk. When such a slice also completes,
               // slicelen is set to the bytes actually read and the socket is closed.
               if (fileLen < readChunkSize) {
            	   sliceLen = 1;
               } else {
            	   sliceLen = 0;
               }

               params.put("slicelen", new Integer((int) totalLen));
               params.put("pdulen", new Integer(fileLen));
               params.put("filelen", "" + totalLen);
               params.put("fd-start-time", "" + System.currentTimeMillis());
               int currOffset = offset;
               startTime = 0L;
               tmprdlen = 0;

               while(true) {
            	   if (totalReadLength >= fileLen) {
            		   this.complete = true;
            		   break;
            	   }

            	   int rdlen = data.length;
            	   // Reads are capped at the bytes left. With a 20000-byte buffer and fileLen
            	   // 50000, the reads are 20000, 20000 and 10000.
            	   if (rdlen > fileLen - totalReadLength) {
            		   rdlen = fileLen - totalReadLength;
            	   }

            	   if (rdlen <= 0) {
            		   break;
            	   }

            	   startTime = System.currentTimeMillis();
            	   rdlen = socket.read(data, bufferOffset, rdlen);
            	   startTime = System.currentTimeMillis();

            	   if (params.containsKey("invalid")) {
            		   throw new Exception("Transaciton has been invalidated");
            	   }

            	   // A stop request returns false, which ends DownloadThread's loop without a
            	   // completion event.
            	   if ("true".equals(params.get("stop"))) {
            		   return false;
            	   }

            	   // A closed stream ends the slice early with complete still false.
            	   if (rdlen <= 0) {
            		   this.closeSocket(params);
            		   break;
            	   }

            	   totalReadLength += rdlen;
            	   writeChunk(params, data, bufferOffset, rdlen);
            	   currOffset += rdlen;
            	   // The offset advances with each write, so the next execute call requests from
            	   // the last written byte.
            	   params.put("offset", "" + currOffset);
            	   params.put("fd-data-len", "" + totalReadLength);
            	   this.notifyListeners(1, params, null);
            	   tmprdlen += rdlen;
            	   srcoffset += rdlen;
            	   if(totalReadLength >= fileLen)
            	   {
            		   this.complete=true;
            		   break;
            	   }
               }

               tmprdlen = 0;
               try {
	  			   if (params.containsKey("dlen"))
	  			   		tmprdlen = ((Integer)params.get("dlen")).intValue();
               } catch (Exception e) {}
               // dlen adds up across execute calls, while fd-data-len counts only the current
               // call.
               params.put("dlen", new Integer(tmprdlen + srcoffset));
               if (sliceLen != 0 && this.complete) {
                  params.put("slicelen", new Integer(totalReadLength));
                  closeWhenDone = true;
               }

               if (closeWhenDone) {
                  this.closeSocket(params);
               }

               // For example, with totalLen 300000 and a slice ending at currOffset 100000,
               // complete is false. The next call then requests from offset 100000.
               if (currOffset < totalLen) {
                  this.complete = false;
               }
            } else {
               // A chunked response arrives whole from getData and is written in one call, so
               // every length key equals the body size.
               byte[] tmpdata = socket.getData();
               totalReadLength = tmpdata.length;

               try {
            	   this.writeChunk(params, tmpdata, 0, totalReadLength);
               } catch (Exception e) {
            	   throw rethrow(e);
               }

               params.put("slicelen", new Integer(totalReadLength));
               params.put("pdulen", new Integer(totalReadLength));
               params.put("filelen", "" + totalReadLength);
               params.put("fd-start-time", "" + System.currentTimeMillis());
               params.put("dlen", new Integer(totalReadLength));
               params.put("offset", "" + totalReadLength);
               params.put("fd-data-len", "" + totalReadLength);
               this.complete = true;
               this.closeSocket(params);
            }

            try {
               params.remove("thread");
            } catch (Exception e) {
            }

            return true;
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Each chunk reopens the local file, writes and flushes, then closes it in finally. An
    * IOException after a stop request is dropped and returns false; any other becomes an
    * IOFailureException. A SecurityException passes through unchanged.
    */
   private boolean writeChunk(MediaInfo params, byte[] data, int offset,
         int len) {
		try {
			FileOperations util = null;
			String fileurl = (String) params.get("FdloadIntf.localfileurl");
			
			try {
				util = this.openFile(params);
	
				util.open(fileurl);
				final OutputStream os = util.getOutputStream();
				os.write(data, offset, len);
				os.flush();
			} catch (SecurityException e) {
				throw e;
			} catch (IOException e) {
				if ("true".equals(params.get("stop"))) {
					return false;
				}
				
				throw new IOFailureException(e.getMessage());
			} finally {
				if (util != null) {
					util.close();
					util = null;
				}
			}
			return true;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

   // rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
