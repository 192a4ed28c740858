/*
 * Stand-in for the Office 365 OneDrive module, whose real work reaches Microsoft 365 and cannot run
 * here. It registers the module's message handler as a stand-in (see Office365MessageHandler).
 */
package com.company.office365.onedrive;

import com.company.office365.Office365MessageHandler;
import com.company.util.message.handler.MessageHandler;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OneDriveConfiguration {

    @Bean
    public MessageHandler<Request, Status> onedrive(@Value("${office365.processing.millis:3000}") long processingMillis) {
        return new Office365MessageHandler("onedrive", processingMillis);
    }
}
