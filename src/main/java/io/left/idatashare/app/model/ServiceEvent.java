/*
 * App event that adds a service name and a file path.
 */
package io.left.idatashare.app.model;

public class ServiceEvent extends AppEvent {
    public String serviceName;
    public String filePath;
}
