package kr.co.drareno.cokehandsup.base;

import kr.co.drareno.lib.AbSettings;

/**
 * 설정값 제어 클래스
 */
public class BaseSettings extends AbSettings {
}
