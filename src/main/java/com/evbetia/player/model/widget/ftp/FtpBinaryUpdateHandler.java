/*
 * Loads one server file into the content cache by handing the transfer to the FTP service, passing
 * itself so the service can report size and progress and check for termination. Success marks the
 * handler loaded, clears an earlier error and dispatches a content update.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.UpdateHandlerBase;

import java.io.File;

/**
 * Keeps one file of a server folder in the content cache, loaded through an FTP, FTPS or SFTP
 * service.
 */
public class FtpBinaryUpdateHandler extends UpdateHandlerBase<ModelElement<?>> {
    private final IFtpService ftpService;
    private final FtpConnectionInfo connInfo;
    private final FtpEntry entry;
    private final String cacheName;

    public FtpBinaryUpdateHandler(ModelElement<?> model, IFtpService ftpService, FtpConnectionInfo connInfo,
                                  FtpEntry entry, String cacheName) {
        super(model);
        this.ftpService = ftpService;
        this.connInfo = connInfo;
        this.entry = entry;
        this.cacheName = cacheName;
    }

    public File getCacheFile() {
        return getAppContext().getCacheManager().getCachedFile(cacheName);
    }

    @Override
    public void performUpdate() {
        try {
            ftpService.loadData(entry, connInfo, this, cacheName);
        } catch (InterruptedException e) {
            // An interrupted or cancelled download ends silently, with no failure dispatched.
            return;
        } catch (Exception e) {
            // A failure caused by termination is not reported.
            if (!isTerminated()) {
                dispatchFailure("Download of " + entry.getName() + " has failed", e);
            }
            return;
        }
        setLoadComplete(true);
        if (hasError()) {
            setErrorText(null);
        }
        // content loaded
        dispatchUpdate(UPDATE_CONTENT);
    }
}
