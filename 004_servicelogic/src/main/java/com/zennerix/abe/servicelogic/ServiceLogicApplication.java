/*
 * Boots the service as a discovery-registered Spring Boot application that scans every package
 * under com.zennerix.abe, binds five configuration-property classes, turns on scheduled tasks and
 * leaves out the shared cache auto-configuration. It also supplies the RestTemplate bean whose
 * timeouts come from HttpClientProperties.
 */
package com.zennerix.abe.servicelogic;

import com.zennerix.abe.common.AbeProperties;
import com.zennerix.abe.common.GeTuiClipProperties;
import com.zennerix.abe.common.GeTuiDmpProperties;
import com.zennerix.abe.common.StrategyProperties;
import com.zennerix.abe.common.http.HttpClientProperties;
import com.zennerix.warcar.configure.spring.SpringBootEnvironmentListener;
import com.zennerix.warcar.datasync.autoconfigure.client.CacheAutoConfiguration;

import java.time.Duration;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestTemplate;

@EnableDiscoveryClient
@SpringBootApplication(scanBasePackages = "com.zennerix.abe.*", exclude = CacheAutoConfiguration.class)
@EnableConfigurationProperties({AbeProperties.class, GeTuiClipProperties.class, GeTuiDmpProperties.class, HttpClientProperties.class, StrategyProperties.class})
@EnableScheduling
public class ServiceLogicApplication {

    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(ServiceLogicApplication.class);
        // The listener is added before run so that it receives the events raised while the
        // environment is being prepared during startup; adding it after run would miss them.
        application.addListeners(new SpringBootEnvironmentListener());
        application.run(args);
    }

    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder, HttpClientProperties properties) {
        // Both timeouts are read as milliseconds, so a connect timeout of 3000 becomes a
        // three-second limit on the built template.
        return builder.setConnectTimeout(Duration.ofMillis(properties.getConnectTimeout()))
                .setReadTimeout(Duration.ofMillis(properties.getReadTimeout())).build();
    }
}
