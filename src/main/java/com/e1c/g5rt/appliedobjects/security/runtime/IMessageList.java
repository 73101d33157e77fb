/*
 * Declares the localized error and info texts used by the security runtime, one method per
 * message, each carrying its Russian text in a @RuString annotation with numbered placeholders.
 * Callers reach the messages only through the shared Messages instance. They pass details, usually
 * an exception message, as arguments and use the returned string, for example as the text of a
 * CryptoException, as Pkcs12KeyStore does.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

import org.threeten.bp.Instant;

/**
 * List of messages for many classes in the package.
 *
 * Each message has the corresponding method for getting a localized message.
 */
@Localizable
public interface IMessageList
{
	/**
	 * The single shared instance is produced by LocalizableFactory from this interface, and every
	 * caller goes through it, so adding a message means adding one annotated method here.
	 */
	IMessageList Messages =
        LocalizableFactory.create(IMessageList.class);

	/**
	 * In one-parameter messages the argument fills {0}. Pkcs12KeyStore passes the caught
	 * exception's getMessage() result, which Throwable allows to be null.
	 */
	@RuString("Произошла ошибка при чтении X.509 сертификата: {0}")
	String x509_certificate_read_error(String message);

	@RuString("Произошла ошибка при кодировании X.509 сертификата: {0}")
	String x509_certificate_encode_error(String message);

	@RuString("Не удалось найти алгоритм {0}")
	String signature_algorithm_not_found(String algorithm);

	@RuString("Ключ не может быть использован в подписи")
	String signature_invalid_key();

	@RuString("Произошла ошибка при вычислении электронной подписи: {0}")
	String signature_generation_error(String message);

	@RuString("Произошла ошибка при создании хранилища ключей: {0}")
	String key_store_create_error(String message);

	@RuString("Произошла ошибка при обращении к хранилищу ключей: {0}")
	String key_store_request_error(String message);

	@RuString("Произошла ошибка при создании пары ключей: {0}")
	String key_create_error(String message);

	/**
	 * Messages without parameters have no placeholders, so their text is fixed.
	 */
	@RuString("Атрибут не может быть пустым")
	String attribute_must_be_not_blank();

	@RuString("Значение атрибута не может быть пустым")
	String attribute_value_must_be_not_blank();

	/**
	 * Placeholder {0} takes value, quoted in the text, and {1} takes message, following the
	 * parameter order, so reordering the parameters would swap them in the output.
	 */
	@RuString(
        "Не удалось преобразовать значение \"{0}\" в X.500 атрибут: {1}")
	String x500_attribute_parse_error(String value, String message);

	/**
	 * This is the only message here that takes an Instant. It fills {3}, and how it is rendered is
	 * left to the localization factory.
	 */
	@RuString("Алгоритм: {0}, Субъект: {1}, Издатель: {2}, Действителен по: {3}")
	String certificate_info(String algorithm, String subject,
        String issuer, Instant validUntil);

	@RuString("Произошла ошибка при создании сертификата: {0}")
	String certificate_creation_error_occurred(String message);

	@RuString("Произошла ошибка при формировании электронной подписи: {0}")
	String sign_error_occurred(String message);

	@RuString("Криптопровайдер {0} не найден")
	String crypto_provider_not_found(String cryptoProviderName);

	@RuString("Не удалось загрузить криптопровайдер {0}: {1}")
	String crypto_provider_load_error(String cryptoProviderName,
        String message);

	@RuString(
        "Не найден модуль генерации сертификатов для криптопровайдера {0}")
	String certificate_generation_not_supported_for_crypto_provider(
        String cryptoProviderName);

	@RuString(
        "Не найден модуль генерации подписи PKCS#7 для криптопровайдера {0}")
	String pkcs7_generation_not_supported_for_crypto_provider(
        String cryptoProviderName);

	@RuString(
        "Не найден модуль проверки подписи PKCS#7 для криптопровайдера {0}")
	String pkcs7_verification_not_supported_for_crypto_provider(
        String cryptoProviderName);

	/**
	 * Long texts are split with + inside the annotation. The pieces are compile-time constants
	 * joined into one string, so the space before each break must stay.
	 */
	@RuString(
        "Не найден модуль генерации списков отозванных сертификатов для "
            + "криптопровайдера {0}")
	String crl_generation_not_supported_for_crypto_provider(
        String cryptoProviderName);

	@RuString("Произошла ошибка при чтении PKCS#7 хранилища: {0}")
	String pkcs7_store_read_error(String message);

	@RuString("Произошла ошибка при проверке подписи: {0}")
	String signature_verify_error(String message);

	@RuString("Произошла ошибка при чтении списка отозванных сертификатов: {0}")
	String crl_read_error(String message);

	@RuString("Произошла ошибка при проверке подписи списка отозванных "
            + "сертификатов: {0}")
	String crl_signature_verify_error(String message);

	@RuString("Произошла ошибка при записи списка отозванных сертификатов: {0}")
	String crl_serialization_error(String message);

	@RuString(
        "Произошла ошибка при создании списка отозванных сертификатов: {0}")
	String crl_creation_error_occurred(String message);

	@RuString(
        "Произошла ошибка при запросе к сервису штампов времени: {0}")
	String timestamp_service_request_error(String message);

	@RuString(
        "Нельзя сформировать цепочку для самоподписанного сертификата")
	String chain_for_self_signed_certificate_error();

	@RuString(
        "Подпись сертификата не соответствует открытому ключу сертификата "
            + "издателя")
	String certificate_signature_not_match_issuer_certificate_public_key();

	@RuString("Подпись не содержит сертификат")
	String signature_not_contain_certificate();

	@RuString("Хранилище системных сертификатов не поддерживает изменение")
	String editing_system_certificate_store_not_supported();
}
