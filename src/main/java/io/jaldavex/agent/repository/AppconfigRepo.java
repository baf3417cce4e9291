package io.jaldavex.agent.repository;

import io.jaldavex.agent.dto.AppConfigDto;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Spring Data supplies the implementation. The Long key matches configId.
 */
@Repository
public interface AppconfigRepo extends JpaRepository<AppConfigDto, Long> {


}
