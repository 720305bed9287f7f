/*
 * Starts the Spring Boot application with scheduling enabled, so any @Scheduled methods in the
 * context run on their timers.
 */
package com.zw.convert_images;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication
public class ConvertImagesApplication {

	public static void main(String[] args) {
		SpringApplication.run(ConvertImagesApplication.class, args);
	}

}
