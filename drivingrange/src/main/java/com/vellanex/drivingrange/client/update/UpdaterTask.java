/*
 * Checks for a newer release on a background task: call() fetches JSON from the given address,
 * reads its "version" field and compares it with the local version part by part. It yields true
 * only when the server's version is newer. A non-200 status or a missing field gives false, and
 * network errors thrown by send end the task as failed.
 */
package com.vellanex.drivingrange.client.update;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import javafx.concurrent.Task;

public class UpdaterTask extends Task<Boolean>{

    private final String url;
    private final String version;

    public UpdaterTask(String url, String version) {
        this.url = url;
        this.version = version;
    }

    @Override
    protected Boolean call() throws Exception {
        var client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        var request = HttpRequest.newBuilder(URI.create(url)).GET().build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() == 200) {
            var mapper = new ObjectMapper();
            JsonNode node = mapper.readTree(response.body());

            if (node.has("version")) {
                var serverVersion = node.get("version").asText();

                // Parts are compared numerically from left to right; e.g. local 1.2.3 against
                // server 1.3 stops at the second part, where 3 > 2, and returns true.
                var currentVersionParts = version.split("\\.");
                var serverVersionParts = serverVersion.split("\\.");
                for (int i = 0; i < Math.min(currentVersionParts.length, serverVersionParts.length); i++) {
                    try {
                        var currentPart = Integer.parseInt(currentVersionParts[i]);
                        var serverPart = Integer.parseInt(serverVersionParts[i]);
                        if (serverPart > currentPart) {
                            return true;
                        }
                        else if (currentPart > serverPart) {
                            return false;
                        }
                    }
                    catch(NumberFormatException formatException) {
                        // A non-numeric part in either version ends the check as no update.
                        return false;
                    }
                }
                // When all shared parts are equal the longer server version wins, so 1.2 against
                // 1.2.1 gives true and equal versions give false.
                return serverVersionParts.length > currentVersionParts.length;
            }
        }
        return false;
    }

}
